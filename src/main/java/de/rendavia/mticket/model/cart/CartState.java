/*
 * Pairs a transaction key with a Cart, and carries the pair between Android components as a
 * Parcelable. equals and hashCode cover both parts, and clone gives a shallow copy.
 * removeUnavailableProducts changes the held cart in place, dropping every product that is not
 * flagged as recently updated in the cart.
 */
package de.rendavia.mticket.model.cart;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Iterator;

public class CartState implements Parcelable, Cloneable {
    private String transaction_key = null;
    private Cart cart;

    public CartState() {
        // A new state starts with an empty cart and no transaction key; only a parcel can supply a
        // null cart.
        this(new Cart());
    }

    private CartState(Cart cart) {
        this.cart = cart;
    }

    public String getTransactionKey() {
        return transaction_key;
    }

    public void setTransactionKey(String tk) {
        this.transaction_key = tk;
    }

    public Cart getCart() {
        return cart;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.transaction_key);
        dest.writeParcelable(this.cart, flags);
    }

    /**
     * Reads the key and then the cart, the same order writeToParcel writes them.
     */
    protected CartState(Parcel in) {
        this.transaction_key = in.readString();
        this.cart = in.readParcelable(Cart.class.getClassLoader());
    }

    public static final Parcelable.Creator<CartState> CREATOR = new Parcelable.Creator<CartState>() {
        public CartState createFromParcel(Parcel source) {
            return new CartState(source);
        }

        public CartState[] newArray(int size) {
            return new CartState[size];
        }
    };

    @Override
    public int hashCode() {
        // Combines cart and key with factor 31, giving 0 for null, which matches the fields that
        // equals compares.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((cart == null) ? 0 : cart.hashCode());
        result = prime * result + ((transaction_key == null) ? 0 : transaction_key.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        CartState other = (CartState) obj;
        if (cart == null) {
            if (other.cart != null)
                return false;
        } else if (!cart.equals(other.cart))
            return false;
        if (transaction_key == null) {
            if (other.transaction_key != null)
                return false;
        } else if (!transaction_key.equals(other.transaction_key))
            return false;
        return true;
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        // Object.clone copies the field references, so the clone shares the same Cart, and changes
        // to its products show in both states.
        return super.clone();
    }

    /**
     * Removes all products which are not marked as "recently updated" from the current cart.
     *
     * @return the number of products which have been deleted
     */
    public int removeUnavailableProducts() {
        // Works on the list returned by getProducts, so removals change the held cart directly;
        // the cart must not be null.
        Iterator<CartProduct> iterator = cart.getProducts().iterator();
        int numProductsRemoved = 0;
        while (iterator.hasNext()) {
            CartProduct luri = iterator.next();
            if (!luri.isRecentlyUpdatedInCart()) {
                iterator.remove();
                numProductsRemoved++;
            }
        }
        return numProductsRemoved;
    }

}
