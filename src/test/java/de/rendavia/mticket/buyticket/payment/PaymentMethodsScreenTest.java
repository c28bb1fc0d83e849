/*
 * Drives the payment methods list of the info screen against ShopHost's shop, which keeps each
 * user's methods and default in ShopData. One test makes SEPA the default through the row's
 * context menu, then removes Invoice, and checks both the screen and the shop's data. The other
 * test taps an offered method that is not yet stored and waits until the shop stores it and the
 * row shows it as stored. Both tests sync products and sign in first, and both undo their changes
 * to shared state in finally blocks.
 */
package de.rendavia.mticket.buyticket.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.android.internal.view.menu.ContextMenuBuilder;

import de.rendavia.mticket.ShadowJobWork;
import de.rendavia.mticket.ShopHost;
import de.rendavia.mticket.TickeosLibrary;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.backend.ShadowBackendLoader;
import de.rendavia.mticket.buyticket.Screens;
import de.rendavia.mticket.model.payment.PaymentMethod;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

import shopbackend.ShopData;

/** Managing payment methods from the info screen against the stand-in, which keeps them per user. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowBackendLoader.class, ShadowJobWork.class})
public class PaymentMethodsScreenTest {

    // Runs both before and after each test, so no signed-in session leaks into or out of a test.
    @Before
    @After
    public void signedOut() {
        ShopHost.logout();
    }

    /** The shown row of the payment method with this name. */
    private static View row(View root, String name) {
        // Walks up from the text view to the first ancestor tagged with a PaymentMethod. It
        // returns null when the name is not shown.
        View view = Screens.find(root, name);
        while (view != null && !(view.getTag() instanceof PaymentMethod)) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** Long-presses the row and picks the context menu entry, as Android does. */
    private static void pick(PaymentListFragment list, View row, int item) {
        // Builds the menu the fragment would fill on a long press, then hands the chosen item back
        // to the fragment, with no touch events involved.
        ContextMenuBuilder menu = new ContextMenuBuilder(row.getContext());
        list.onCreateContextMenu(menu, row, null);
        // item is a menu item id. The tests pass 1 to make a method the default and 2 to remove
        // it.
        list.onContextItemSelected(menu.findItem(item));
    }

    @Test
    public void theUsersMethodsAreListedOneBecomesDefaultAndOneIsRemoved() throws Exception {
        // The sync must succeed and background work must settle before login.
        assertTrue(TickeosLibrary.syncProducts(ShopHost.app(), true));
        ShopHost.settle(2000);
        assertEquals(0, ShopHost.login("carla", "carla-password"));
        List<String> licenses = BackendManager.getActiveBackend().getLicenses();
        // Grants the licence that allows setting a default. The list belongs to the active backend
        // and is shared, so the finally block removes the licence again.
        licenses.add("mobileShop.DefaultPaymentSettable");
        try {
            Activity launcher = Robolectric.buildActivity(Activity.class).setup().get();
            TickeosLibrary.showInfoScreen(launcher, true);
            Activity screen = ShopHost.open(launcher);
            View window = screen.getWindow().getDecorView();
            assertTrue(Screens.tap(window, "Payment methods"));
            // The list loads in the background; this waits up to 10 s for the first row.
            assertTrue(ShopHost.until(() -> row(window, "SEPA direct debit") != null, 10000));
            assertTrue(row(window, "Invoice") != null);
            PaymentListFragment list = (PaymentListFragment) ((FragmentActivity) screen).getSupportFragmentManager()
                    .findFragmentByTag("PaymentListFragment");
            pick(list, row(window, "SEPA direct debit"), 1);
            ShopData.User carla = ShopHost.shop().data.users.get("carla");
            // Reads carla's record in the shop directly, to see the request arrive.
            assertTrue(ShopHost.until(() -> "sepa".equals(carla.defaultPaymentMethod), 10000));
            ShopHost.settle(500);
            // Setting the default leaves a dialog up, which is dismissed before the next menu
            // pick.
            ShadowDialog.getLatestDialog().dismiss();
            pick(list, row(window, "Invoice"), 2);
            assertTrue(ShopHost.until(() -> row(window, "Invoice") == null, 10000));
            assertTrue(row(window, "SEPA direct debit") != null);
            // After the removal only sepa remains in carla's list in the shop.
            assertEquals(Arrays.asList("sepa"), carla.paymentMethods);
        } finally {
            licenses.remove("mobileShop.DefaultPaymentSettable");
        }
    }

    @Test
    public void aMethodOnOfferIsAddedByTappingItAndThenListedAsStored() throws Exception {
        assertTrue(TickeosLibrary.syncProducts(ShopHost.app(), true));
        ShopHost.settle(2000);
        assertEquals(0, ShopHost.login("carla", "carla-password"));
        ShopData.User carla = ShopHost.shop().data.users.get("carla");
        try {
            Activity launcher = Robolectric.buildActivity(Activity.class).setup().get();
            TickeosLibrary.showInfoScreen(launcher, true);
            View window = ShopHost.open(launcher).getWindow().getDecorView();
            assertTrue(Screens.tap(window, "Payment methods"));
            assertTrue(ShopHost.until(() -> row(window, "Credit card") != null, 10000));
            // Credit card is listed as offered but not yet stored.
            assertTrue(!((PaymentMethod) row(window, "Credit card").getTag()).isStored());
            assertTrue(Screens.tap(window, "Credit card"));
            assertTrue(ShopHost.until(() -> carla.paymentMethods.contains("creditcard"), 10000));
            assertTrue(ShopHost.until(() -> row(window, "Credit card") != null
                    && ((PaymentMethod) row(window, "Credit card").getTag()).isStored(), 10000));
            // The new method is appended after carla's existing invoice and sepa.
            assertEquals(Arrays.asList("invoice", "sepa", "creditcard"), carla.paymentMethods);
        } finally {
            // Takes the added method out of the shop's shared data, so other tests see carla's
            // original two methods.
            carla.paymentMethods.remove("creditcard");
        }
    }
}
