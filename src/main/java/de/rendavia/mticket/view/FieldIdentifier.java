/*
 * Names one form field by product key, request block and field name, and serves as the
 * ValidationTarget that FieldHandler uses to find a field. It can be sent through a Parcel, for
 * example as an intent extra. Equality and hash use all three parts, and any of them may be null.
 */
package de.rendavia.mticket.view;

import android.os.Parcel;
import android.os.Parcelable;

import de.rendavia.mticket.model.error.ValidationTarget;
import de.rendavia.mticket.model.product.ProductKey;

public class FieldIdentifier implements Parcelable, ValidationTarget {
    public static final Parcelable.Creator<FieldIdentifier> CREATOR = new Parcelable.Creator<FieldIdentifier>() {
        public FieldIdentifier createFromParcel(Parcel parcel) {
            return new FieldIdentifier(parcel);
        }

        public FieldIdentifier[] newArray(int size) {
            return new FieldIdentifier[size];
        }
    };
    private final String block;
    private final String field;
    private ProductKey product;

    public FieldIdentifier(LayoutFieldView field) {
        // Takes the product from the field's block configuration, and the block and name from the
        // field model.
        this(field.getBlock().getBlock().getProductIdentifier(), field.getModel().getRequestBlock(), field.getModel().getName());
    }

    public FieldIdentifier(ProductKey product, String block, String field) {
        this.product = product;
        this.block = block;
        this.field = field;
    }

    public FieldIdentifier(Parcel in) {
        // Reads product, block and field in the order writeToParcel writes them; changing one
        // order without the other mixes up the values.
        this.product = (ProductKey) in.readParcelable(ProductKey.class.getClassLoader());
        this.block = in.readString();
        this.field = in.readString();
    }

    @Override
    public final ProductKey getProductIdentifier() {
        return this.product;
    }

    @Override
    public final String getFieldRequestBlock() {
        return this.block;
    }

    @Override
    public final String getFieldName() {
        return this.field;
    }

    public String toString() {
        return "FieldIdentifier{productIdentifier=" + this.product + " block=" + this.block + " field=" + this.field + "}";
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof FieldIdentifier)) {
            return false;
        }
        FieldIdentifier that = (FieldIdentifier) o;
        ProductKey productKey = this.product;
        // Each part is compared null-safely, so two identifiers with null products are equal when
        // block and field match.
        if (productKey != null ? !productKey.equals(that.product) : that.product != null) {
            return false;
        }
        String thisBlock = this.block;
        if (thisBlock != null ? !thisBlock.equals(that.block) : that.block != null) {
            return false;
        }
        String thisField = this.field;
        if (thisField != null) {
            return thisField.equals(that.field);
        }
        return that.field == null;
    }

    public int hashCode() {
        ProductKey productKey = this.product;
        // Combines the parts as 31 * (31 * product + block) + field, with a null part counting as
        // 0; all three null gives 0.
        int hashCode = (productKey != null ? productKey.hashCode() : 0) * 31;
        String thisBlock = this.block;
        int result = (hashCode + (thisBlock != null ? thisBlock.hashCode() : 0)) * 31;
        String thisField = this.field;
        return result + (thisField != null ? thisField.hashCode() : 0);
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.product, flags);
        dest.writeString(this.block);
        dest.writeString(this.field);
    }
}
