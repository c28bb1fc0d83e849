package de.rendavia.mticket.util;

import android.app.Activity;

import de.rendavia.mticket.FragmentNavigator;
import de.rendavia.mticket.fragment.context.CartProvider;

/**
 * Holds what a screen's cart flow works with: the activity, its fragment navigator and the cart
 * provider of the screen.
 */
public final class CartFlowHelper {

    private final Activity activity;
    private final FragmentNavigator navigator;
    private final CartProvider cartProvider;

    /**
     * Keeps the activity, navigator and cart provider of one screen together, so a cart flow gets
     * all three from one object.
     */
    public CartFlowHelper(Activity activity, FragmentNavigator navigator, CartProvider cartProvider) {
        this.activity = activity;
        this.navigator = navigator;
        this.cartProvider = cartProvider;
    }
}
