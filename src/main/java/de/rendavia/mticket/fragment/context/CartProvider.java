package de.rendavia.mticket.fragment.context;

/**
 * Interface of a provider object for a {@link CartContext}.
 * The provider can either be a parcelable object {@link ParcelableCartContext}
 * holding a {@link CartContext} as transient data
 * OR a {@link CartContextStorage} persisting and holding the current {@link CartContext}
 */
public interface CartProvider {

    /**
     * Returns true if this cart is persisted to the shared preferences.
     *
     * @return true if this cart is persisted
     */
    boolean isPersisted();

    /**
     * Returns the current {@link CartContext}.
     *
     * @return the current {@link CartContext}.
     */
    CartContext getCart();

    default CartContext getCartContext() {
        return getCart();
    }
}
