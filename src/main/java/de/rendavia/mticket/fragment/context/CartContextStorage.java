/*
 * Keeps one shared CartContext for the app, loads it from shared preferences on first access and
 * writes it back as JSON when saveCart is called. It registers itself for login events when it is
 * created, so logging out clears both the in-memory cart and its stored keys. getCart and saveCart
 * work on the same cart field, so changes made to the returned object are stored only after
 * saveCart runs.
 */
package de.rendavia.mticket.fragment.context;

import android.content.Context;

import de.rendavia.gson.Gson;
import de.rendavia.gson.GsonBuilder;
import de.rendavia.gson.JsonSyntaxException;
import de.rendavia.mticket.TickeosLibrary;
import de.rendavia.mticket.TickeosLibraryLoginEventListener;
import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.sharedprefs.MobileShopPrefKey;
import de.rendavia.mticket.sharedprefs.SharedPrefStore;

import java.lang.ref.WeakReference;

/**
 * Holder object and persistor and recreator for a {@link CartContext}.
 */
public final class CartContextStorage implements CartProvider, TickeosLibraryLoginEventListener {

    private static CartContextStorage instance;

    private WeakReference<Context> contextRef;
    private CartContext cart;

    private CartContextStorage(Context context) {
        // Stores the application context rather than the one passed in, so the Activity that first
        // calls getInstance is not retained through it.
        contextRef = new WeakReference<>(context.getApplicationContext());
        // Registered only once, because the constructor runs only on the first getInstance call.
        TickeosLibrary.addLoginEventListener(this);
    }

    /**
     * Returns the singleton instance of this class
     *
     * @return the singleton instance of this class
     */
    public static CartContextStorage getInstance(Context context) {
        if (instance == null) {
            instance = new CartContextStorage(context);
        }
        return instance;
    }

    @Override
    public boolean isPersisted() {
        return true;
    }

    private Context getContext() {
        return contextRef.get();
    }

    @Override
    public CartContext getCart() {
        // The stored JSON is read only on the first call; the loaded object is reused after that.
        if (cart == null) {
            cart = loadCart(getContext());
        }
        return cart;
    }

    /**
     * Clears the persisted cart data
     */
    public void clearCart() {
        if (cart != null) {
            // Clears the existing object in place instead of dropping it, so callers already
            // holding it see the empty state.
            cart.clearData();
        }
        final Context context = getContext();
        SharedPrefStore.removeValue(context, MobileShopPrefKey.CART_CONTEXT);
        SharedPrefStore.removeValue(context, MobileShopPrefKey.CART_LAST_CHANGE_DATE);
    }

    @Override
    public void onUserLoggedIn() {

    }

    @Override
    public void onUserLoggedOut() {
        clearCart();
    }

    /**
     * Persists the current cart
     */
    public void saveCart() {
        final Context context = getContext();

        final CartContext cart = this.cart;

        final Gson gson = new GsonBuilder().enableComplexMapKeySerialization().create();
        final String jsonValue = gson.toJson(cart);

        SharedPrefStore.saveString(context, MobileShopPrefKey.CART_CONTEXT, jsonValue);
    }

    private static CartContext loadCart(Context context) {

        final MobileShopPrefKey key = MobileShopPrefKey.CART_CONTEXT;
        if (SharedPrefStore.hasValue(context, key)) {
            String jsonValue = SharedPrefStore.loadString(context, key, null);
            try {
                return GsonHolder.getGson().fromJson(jsonValue, CartContext.class);
            } catch (JsonSyntaxException e) {
                LogCat.e(TAG, "loadCartContextFromSharedPrefs: read CartContext from Prefs failed after update. Exception: "
                        + e.toString());
                // Stored data that cannot be parsed gives an empty cart instead of an exception;
                // the old value stays stored until the next save or clear.
                return new CartContext();
            }
        }
        // No stored value also gives an empty cart, so getCart does not return null from a fresh
        // load.
        return new CartContext();
    }

    private static final String TAG = CartContextStorage.class.getSimpleName();

}
