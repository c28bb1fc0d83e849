package de.rendavia.mticket.buyticket.product;

import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import de.rendavia.mticket.BaseFragment;
import de.rendavia.mticket.TickeosActivity;
import de.rendavia.mticket.library.TickeosLibraryFacade;
import de.rendavia.mticket.model.product.BaseProduct;
import de.rendavia.mticket.tracking.TrackerRegistry;
import de.tickeos.mobile.android.R;

/**
 * <p/>
 * Distinguishes between opening credit for a product and handling/showing errors.
 */
public final class CreditProductLauncher {

    /**
     * Opens the credit view for a specific product. If that is not possible, the journey planner is
     * started for products purchasable via timetable, otherwise an error dialog is shown.
     *
     * @param enabled    Whether it is allowed to open the credit view.
     * @param product    The product for which the credit view should be opened.
     * @param owningAvtivity The Activity that asked to open the credit view.
     */
    public static void openCreditProduct(final boolean enabled, final BaseProduct product, final TickeosActivity owningAvtivity) {
        // -1 means no dialog is pending; every path below either sets a string resource or
        // leaves/resets it to -1 before the check at the end.
        int id = -1;
        if (product == null || !enabled) {
            id = (product != null && product.isPurchasableViaTimetable())
                    ? R.string.tickeos_credit_notpurchasable_timetable_msg
                    : R.string.tickeos_credit_notpurchasable_msg;

            // Timetable products first try the journey planner; the error message chosen above
            // stays only when no planner intent is available.
            if (product != null && product.isPurchasableViaTimetable()) {
                final Intent journeyPlannerIntent = TickeosLibraryFacade.getJourneyPlannerIntent();

                if (journeyPlannerIntent != null) {
                    TickeosLibraryFacade.startExternalActivity(owningAvtivity, journeyPlannerIntent);

                    // Clearing the id suppresses the error dialog and tracking event because the
                    // user was redirected instead.
                    id = -1;
                }
            }
        } else {
            final BaseFragment productFragment = new ProductFragment(product.getProductKey(), null);

            // The "origin" argument marks this product view as opened from the credit flow.
            productFragment.initArguments().putString("origin", "credit");

            owningAvtivity.getEosFragmentManager().showFragment(productFragment, ProductFragment.class.getSimpleName());
        }

        // Only reached with a real string resource, so getString(id) below cannot receive the -1
        // sentinel.
        if (id != -1) {
            new AlertDialog.Builder(owningAvtivity)
                    .setMessage(id)
                    .setNeutralButton(R.string.dialog_set, null)
                    .show();

            // propagate this via the tracker - in case we could give a more specific
            // reason than "global" via another way, than this should be changed
            TrackerRegistry.getTracker()
                    .trackErrorEvent("global", owningAvtivity.getApplicationContext().getString(id));
        }
    }
}
