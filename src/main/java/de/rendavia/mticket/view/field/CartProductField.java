/*
 * Shows a cart product as a read-only summary row and reacts to taps and long presses on it.
 * bindHolder reads a ProductKey from the field content and opens a ProductFragment for it, but
 * only when the active backend allows editing cart products. A long click asks for confirmation,
 * but only when the backend allows removal and the field is changeable. Confirming sends a
 * tracking event if the cart still holds the product, removes it from the cart state by the
 * field's name and notifies the field view's listeners.
 */
package de.rendavia.mticket.view.field;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import de.rendavia.gson.JsonElement;
import de.rendavia.mticket.BaseCartFragment;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.buyticket.product.ProductFragment;
import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.model.cart.CartProduct;
import de.rendavia.mticket.model.cart.CartState;
import de.rendavia.mticket.model.product.ProductKey;
import de.rendavia.mticket.tracking.TrackerRegistry;
import de.rendavia.mticket.tracking.TrackingProduct;
import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.e.FieldView;
import de.tickeos.mobile.android.R;

/**
 * A summary field for a product in the cart. A click opens the product,
 * a long click offers to remove it from the cart.
 */
public final class CartProductField extends SummaryField {

    public CartProductField(final LayoutFieldView fieldView) {
        super(fieldView);
    }

    @Override
    protected final void bindHolder(FieldView holder) {
        // The "identifier" entry of the field content is deserialized with the shared Gson
        // instance; this happens even when editing is not allowed and no fragment is opened.
        JsonElement idElement = getFieldDefinition().getContent().get("identifier");
        ProductKey productKey = GsonHolder.getGson().fromJson(idElement, ProductKey.class);

        // open ProductFragment
        if (BackendManager.getActiveBackend().isCartProductEditable()) {
            // The field definition's name goes along with the key; the same name identifies the
            // product for findProduct and removeProduct in onLongClick.
            ProductFragment fragment = new ProductFragment(productKey, getFieldDefinition().getName());
            startFragment(fragment, "ProductFragment");
        }
    }

    @Override
    public final boolean onLongClick(View v) {
        if (BackendManager.getActiveBackend().isCartProductRemovable() && isChangeable()) {

            new AlertDialog.Builder(getContext())
                    .setTitle(R.string.dialog_cart_remove_product_title)
                    .setMessage(getContext().getString(R.string.dialog_cart_remove_product, getFieldDefinition().getLabel()))

                    .setPositiveButton(R.string.dialog_set, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // The cart state is fetched when the button is pressed, not when the
                            // dialog is built; the session must be a BaseCartFragment or this cast
                            // throws.
                            CartState cart = ((BaseCartFragment)getFieldView().getSession())
                                    .getCartContextProvider().getCart().getCartPriceRequestBody();
                            CartProduct prod = cart.getCart().findProduct(getFieldDefinition().getName());
                            // Only the tracking depends on finding the product; the removal below
                            // runs whether or not findProduct returned null.
                            if (prod != null) {
                                TrackerRegistry.getTracker().trackCartEvent(getContext().getString(R.string.tickeos_tracking_remove_product_from_cart),
                                        TrackingProduct.getTrackingProduct(prod, getContext()));
                            }
                            // remove product from shopping cart
                            cart.getCart().removeProduct(getFieldDefinition().getName());
                            // Listeners of the field view are told after the cart state has been
                            // changed.
                            getFieldView().notifyListeners();
                        }
                    })
                    .setNegativeButton(R.string.dialog_cancel, null)
                    .show();

            // True consumes the long click; when the backend or isChangeable forbids removal,
            // false lets the click pass on.
            return true;
        }
        return false;
    }
}
