/*
 * Pairs a cart product with its validation errors and moves both through Android Parcels. The
 * protected Parcel constructor is the only constructor, and only the product has a getter.
 */
package de.rendavia.mticket.model.productresult;

import android.os.Parcel;
import android.os.Parcelable;

import de.rendavia.mticket.model.cart.CartProduct;
import de.rendavia.mticket.model.error.ValidationError;

import java.util.List;

/**
 * A product together with its validation errors
 */
public class ProductWithErrors implements Parcelable {

    public static final Creator<ProductWithErrors> CREATOR = new Creator<ProductWithErrors>() {
        @Override
        public ProductWithErrors createFromParcel(Parcel in) {
            return new ProductWithErrors(in);
        }

        @Override
        public ProductWithErrors[] newArray(int size) {
            return new ProductWithErrors[size];
        }
    };

    private CartProduct product;
    private List<ValidationError> errors;

    /**
     * Reads the product and then the typed error list, the same order in which writeToParcel
     * writes them. Swapping either side would misread the parcel.
     */
    protected ProductWithErrors(Parcel in) {

        product = in.readParcelable(CartProduct.class.getClassLoader());
        errors = in.createTypedArrayList(ValidationError.CREATOR);
    }

    public final CartProduct getProduct() {
        return product;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeParcelable(product, flags);
        dest.writeTypedList(errors);
    }
}
