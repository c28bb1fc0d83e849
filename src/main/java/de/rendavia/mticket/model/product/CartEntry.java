/*
 * Plain holder pairing a string identifier with a cart product; both fields start null and change
 * only through the setters, which do no checks.
 */
package de.rendavia.mticket.model.product;

import de.rendavia.mticket.model.cart.CartProduct;

public final class CartEntry {

    private String identifier;
    private CartProduct cartProduct;

    public final String getIdentifier() {
        return identifier;
    }

    public final void setIdentifier(final String identifier) {
        this.identifier = identifier;
    }

    public final CartProduct getCartProduct() {
        return cartProduct;
    }

    public final void setCartProduct(final CartProduct cartProduct) {
        this.cartProduct = cartProduct;
    }
}
