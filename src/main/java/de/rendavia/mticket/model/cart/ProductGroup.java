/*
 * Describes a group of products named by a code and type, holding ProductRef entries and a login
 * requirement flag, and carries it through an Android Parcel. The Parcel constructor reads code,
 * type, products and the flag in the same order writeToParcel writes them. equals and hashCode
 * look at code, type and the product list, so two groups that differ only in requiresLogin are
 * equal.
 */
package de.rendavia.mticket.model.cart;

import android.os.Parcel;
import android.os.Parcelable;

import de.rendavia.mticket.common.ParcelUtils;

import java.util.ArrayList;
import java.util.List;

public class ProductGroup implements Parcelable {

    private String code;
    private String type;
    /**
     * Starts empty so the no-arg and code-only constructors leave a usable list; the Parcel
     * constructor replaces it with whatever ParcelUtils reads.
     */
    private List<ProductRef> products = new ArrayList<>();
    private boolean requiresLogin;

    public ProductGroup() {

    }

    /**
     * requiresLogin is parcelled along with code, type and products.
     */
    protected ProductGroup(Parcel in) {
        code = in.readString();
        type = in.readString();
        products = ParcelUtils.readParcelableList(in, ProductRef.class.getClassLoader());
        // Any nonzero byte reads as true, matching the 1 or 0 written by writeToParcel.
        requiresLogin = in.readByte() != 0;
    }

    public ProductGroup(String code) {
        this.code = code;
    }

    public final String getCode() {
        return code;
    }

    public final List<ProductRef> getProducts() {
        return products;
    }

    public final boolean isRequiresLogin() {
        return requiresLogin;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(code);
        dest.writeString(type);
        ParcelUtils.writeParcelableCollection(dest, products, flags);
        dest.writeByte((byte) (requiresLogin ? 1 : 0));
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        ProductGroup that = (ProductGroup) obj;

        // code and type may be null here and in hashCode; the no-arg and code-only
        // constructors leave type null.
        if (code != null ? !code.equals(that.code) : that.code != null) {
            return false;
        }
        if (type != null ? !type.equals(that.type) : that.type != null) {
            return false;
        }
        // Lists match only when they have equal size and pairwise-equal elements in the same
        // order.
        return products.equals(that.products);
    }

    @Override
    public int hashCode() {
        // Combines the same three values as equals with the usual 31 multiplier; a null code or
        // type adds 0.
        int result = code != null ? code.hashCode() : 0;
        result = 31 * result + (type != null ? type.hashCode() : 0);
        result = 31 * result + products.hashCode();
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ProductGroup> CREATOR = new Creator<ProductGroup>() {
        @Override
        public ProductGroup createFromParcel(Parcel in) {
            return new ProductGroup(in);
        }

        @Override
        public ProductGroup[] newArray(int size) {
            return new ProductGroup[size];
        }
    };
}
