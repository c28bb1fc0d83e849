/*
 * A dialog choice that opens the product screen in standalone mode, preloaded with the ticket's
 * favourite cart product, through the row listener.
 */
package de.rendavia.mticket.fragment.ticketlist;

import android.content.DialogInterface;
import android.os.Bundle;

import de.rendavia.mticket.buyticket.product.ProductFragment;
import de.rendavia.mticket.common.DialogUtils;
import de.rendavia.mticket.model.cart.CartProduct;

final class SaveFavoriteProductAction extends DialogUtils.DialogChoice {
    final CartProduct favoriteCartProduct;
    final TicketRowListener rowListener;

    SaveFavoriteProductAction(CharSequence primary, CartProduct favoriteCartProduct, TicketRowListener rowListener) {
        super(primary);
        this.favoriteCartProduct = favoriteCartProduct;
        this.rowListener = rowListener;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        ProductFragment fragment = new ProductFragment();
        // Arguments already present on the new fragment are reused so that their values are kept,
        // and a fresh Bundle is made only when there are none.
        Bundle arguments = fragment.getArguments();
        if (arguments == null) {
            arguments = new Bundle();
        }
        arguments.putParcelable(ProductFragment.cartProductKey, favoriteCartProduct);
        fragment.setArguments(arguments);
        // The arguments are set before markStandalone and before the fragment leaves this method,
        // so the listener receives a fully prepared fragment.
        fragment.markStandalone();
        rowListener.openProduct(fragment);
    }
}
