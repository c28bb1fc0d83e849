/*
 * Wraps a single ProductKey and moves it through an Android Parcel; instances are built from a
 * Parcel, through CREATOR or the protected constructor, so the identifier comes from parcelled
 * data.
 */
package de.rendavia.mticket.model.cart;

import android.os.Parcel;
import android.os.Parcelable;

import de.rendavia.mticket.model.product.ProductKey;

public class ProductRef implements Parcelable {

    private ProductKey identifier;

    protected ProductRef(Parcel in) {
        // readParcelable needs the ProductKey class loader to rebuild the concrete key class
        // written by writeParcelable.
        identifier = in.readParcelable(ProductKey.class.getClassLoader());
    }

    public final ProductKey getIdentifier() {
        return identifier;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(identifier, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ProductRef> CREATOR = new Creator<ProductRef>() {
        @Override
        public ProductRef createFromParcel(Parcel in) {
            return new ProductRef(in);
        }

        @Override
        public ProductRef[] newArray(int size) {
            return new ProductRef[size];
        }
    };
}
