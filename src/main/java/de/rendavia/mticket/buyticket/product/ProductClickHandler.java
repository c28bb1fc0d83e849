/*
 * Turns a selected product into navigation. It reads the action string of the product's NextAction
 * and routes to one of four helpers: an external receiver dispatch, an external product screen,
 * the regular product screen, or a storable product screen. Each screen is opened through the
 * activity's fragment manager with one argument Bundle. handleProductSelection fills that Bundle's
 * "origin" entry before routing, so every screen helper receives it already set. An unrecognised
 * action shows an error dialog instead of navigating.
 */
package de.rendavia.mticket.buyticket.product;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import de.rendavia.mticket.ErrorDialog;
import de.rendavia.mticket.TickeosActivity;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.fragment.seasonticketmanagement.StorableProductFragment;
import de.rendavia.mticket.library.TickeosLibraryFacade;
import de.rendavia.mticket.model.cart.CartProduct;
import de.rendavia.mticket.model.product.BaseProduct;
import de.rendavia.mticket.model.product.ExternalProductIdentifier;
import de.rendavia.mticket.model.product.Favorite;
import de.rendavia.mticket.model.product.ProductKey;
import de.rendavia.mticket.model.product.category.ProductNode;
import de.rendavia.mticket.model.product.category.domain.NextAction;
import de.rendavia.mticket.tracking.TrackerRegistry;
import de.tickeos.mobile.android.R;

import java.util.Iterator;

public final class ProductClickHandler {


    /**
     * Entry for plain list clicks: passing no favorite and no cart product makes the stored origin
     * "direct".
     */
    public static void handleProductClick(ProductNode node, @NonNull TickeosActivity activity, String origin) {
        ProductClickHandler.handleProductSelection(node.getBaseProduct(), null, null, activity, origin);
    }

    public static void handleProductSelection(BaseProduct product, Favorite favorite,
                                              CartProduct cartProduct, @NonNull TickeosActivity activity,
                                              String origin) {
        // product and its NextAction are dereferenced without checks, so both must be non-null.
        NextAction nextAction = product.getNextAction();

        Bundle args = new Bundle();

        String actionPerformed = nextAction.getAction();
        ProductKey productKey = product.getProductKey();
        // The caller's origin is tracked only when it contains a visible character, e.g. "" or "
        // " is not tracked. It is then overwritten below, so the tracked value and the value put
        // in the Bundle can differ.
        if (origin != null && TextUtils.isGraphic(origin)) {
            TrackerRegistry.getTracker().trackListItemEvent(origin, null);
        }

        // A favorite takes precedence over a cart product: with both given, the origin is
        // "favourite".
        if (favorite != null) {
            origin = "favourite";
        } else if (cartProduct != null) {
            origin = "personal_topseller";
        } else {
            origin = "direct";
        }
        args.putString("origin", origin);

        // A switch on a String throws NullPointerException if the action is null.
        switch (actionPerformed) {
            case "PRODUCT_EXTERNAL_HAFAS":
                dispatchExternalProductHafas(activity, nextAction);
                break;
            case "PRODUCT_EXTERNAL":
                openExternalProductFragment(activity, nextAction, args, productKey, favorite);
                break;
            case "PRODUCT_TICKEOS":
                openProductFragment(activity, args, productKey, favorite);
                break;
            case "PRODUCT_STORAGE":
                openStorableProductFragment(activity, args, product);
                break;
            default:
                ErrorDialog.buildMessageResDialog(activity, R.string.unkown_next_action).show();
                break;
        }
    }

    private static void openExternalProductFragment(@NonNull TickeosActivity activity, NextAction nextAction, Bundle args, ProductKey productKey, Favorite favorite) {
        // Ref, path and service from the action params are serialised to JSON for the external
        // screen to read back. getParams() is used here without the null check the HAFAS branch
        // makes.
        ExternalProductIdentifier uri = new ExternalProductIdentifier(nextAction.getParams().getRef(), nextAction.getParams().getPath(), nextAction.getParams().getService());
        args.putString("product_identifier", productKey.toDisplayString());
        args.putString(ExternalProductFragment.EXTERNAL_IDENTIFIER_KEY, GsonHolder.getGson().toJson(uri));
        // The favorite is optional; without it the screen gets only the product identifier and the
        // external identifier.
        if (favorite != null) {
            args.putParcelable(ExternalProductFragment.FAVORITE_KEY, favorite);
        }

        Fragment productFragment = new ExternalProductFragment();
        productFragment.setArguments(args);
        activity.getEosFragmentManager().showFragment(productFragment, ExternalProductFragment.class.getSimpleName());
    }

    private static void dispatchExternalProductHafas(@NonNull TickeosActivity activity, NextAction nextAction) {
        // Three gates are checked in order: the filter string licence, at least one registered
        // receiver, and a non-empty path. A missing licence or path shows the unknown action
        // dialog and logs; no receivers throws.
        if (BackendManager.getActiveBackend().hasFilterStringLicence()) {
            if (!TickeosLibraryFacade.getExternalProductReceivers().isEmpty()) {
                if (nextAction.getParams() != null && nextAction.getParams().getPath() != null && !nextAction.getParams().getPath().isEmpty()) {
                    // dispatch the event
                    boolean productSelected = false;
                    Iterator<ExternalProductReceiver> iter = TickeosLibraryFacade.getExternalProductReceivers().iterator();
                    // Receivers are asked in iterator order, stopping at the first that returns
                    // true, so later receivers are not called.
                    while (iter.hasNext() && !productSelected) {
                        productSelected = iter.next().onProductSelected(activity, nextAction.getParams().getPath(), nextAction.getParams().getService());
                    }

                    // product was not handled by given ExternalProductReceivers
                    if (!productSelected) {
                        // This exception is unchecked and reaches the caller of
                        // handleProductSelection; no dialog is shown on this path.
                        throw new FilterStringException("Integrating app did not handle filter string as expected. OnProductSelected = true is expected.");
                    }
                } else {
                    ErrorDialog.buildMessageDialog(activity, activity.getString(R.string.unkown_next_action)).show();
                    LogCat.e("ProductClickedHandler", "No filter string configured for this Product.");
                }
            } else {
                throw new FilterStringException("Integrating app did not register ExternalProductReceiver. Use TickeosLibrary.addExternalProductReceiver(ExternalProductReceiver externalProductReceiver).");
            }
        } else {
            ErrorDialog.buildMessageDialog(activity, activity.getString(R.string.unkown_next_action)).show();
            LogCat.e("ProductClickedHandler", "Licence for filter strings is missing.");
        }
    }

    private static void openProductFragment(TickeosActivity activity, Bundle args, ProductKey productKey, Favorite favorite) {
        // Only one key is set: the favourite id when a favorite is given, otherwise the product
        // identifier string.
        if (favorite != null) {
            args.putLong(ProductFragment.favouriteIdKey, favorite.getFavoriteId());
        } else {
            args.putString("product_identifier", productKey.toDisplayString());
        }

        Fragment productFragment = new ProductFragment();
        productFragment.setArguments(args);
        activity.getEosFragmentManager().showFragment(productFragment, ProductFragment.class.getSimpleName());
    }

    private static void openStorableProductFragment(TickeosActivity activity, Bundle args, BaseProduct product) {
        // The whole product is passed as a Parcelable rather than by key.
        args.putParcelable(StorableProductFragment.ARG_PRODUCT, product);

        Fragment productFragment = new StorableProductFragment();
        productFragment.setArguments(args);
        activity.getEosFragmentManager().showFragment(productFragment, ProductFragment.class.getSimpleName());
    }
}
