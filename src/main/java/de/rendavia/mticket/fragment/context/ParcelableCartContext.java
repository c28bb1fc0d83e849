/*
 * Holds a CartContext that travels inside Parcels between Activities or Fragments and is never
 * written to shared preferences, which is why isPersisted returns false. getCart creates an empty
 * cart on first access when none was set or unparceled.
 */
package de.rendavia.mticket.fragment.context;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable cart context container for transient data storage.
 */
public final class ParcelableCartContext implements CartProvider, Parcelable {

    private CartContext cart;

    public ParcelableCartContext() {

    }

    @Override
    public boolean isPersisted() {
        return false;
    }

    public void setCart(CartContext cart) {
        this.cart = cart;
    }

    @Override
    public CartContext getCart() {
        if (cart == null) {
            cart = new CartContext();
        }
        return cart;
    }

    protected ParcelableCartContext(Parcel in) {
        // Must mirror writeToParcel: writeValue stores the cart together with its type, and
        // readValue restores it, a null cart included.
        cart = (CartContext) in.readValue(CartContext.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(cart);
    }

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<ParcelableCartContext> CREATOR = new Parcelable.Creator<ParcelableCartContext>() {
        @Override
        public ParcelableCartContext createFromParcel(Parcel in) {
            return new ParcelableCartContext(in);
        }

        @Override
        public ParcelableCartContext[] newArray(int size) {
            return new ParcelableCartContext[size];
        }
    };
}
