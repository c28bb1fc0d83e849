/*
 * Holds the fields shared by product corrections: the product and form field they point at, a type
 * string and a message, with the target exposed through ValidationTarget. Subclasses read and
 * write these base fields first and then their own corrected value, and each supplies the CREATOR
 * that this abstract class lacks.
 */
package de.rendavia.mticket.model.error;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import de.rendavia.mticket.model.product.ProductKey;

public abstract class ProductValidation implements Parcelable, ValidationTarget {

    private ProductKey productIdentifier;
    private String field_name;
    private String field_request_block;
    private String type;
    private String message;

    @Override
    public final ProductKey getProductIdentifier() {
        return this.productIdentifier;
    }

    @Override
    public final String getFieldRequestBlock() {
        return this.field_request_block;
    }

    @Override
    public final String getFieldName() {
        return this.field_name;
    }

    /**
     * TextUtils.isGraphic is true only when some character is printable, so null, empty or
     * whitespace-only messages such as "  " give false.
     */
    public final boolean hasGraphicMessage() {
        return this.message != null && TextUtils.isGraphic(this.message);
    }

    public final String getMessage() {
        return this.message;
    }

    /**
     * Reads type, product key, field name, block and message in exactly the order writeToParcel
     * writes them; changing one side without the other shifts every field after it.
     */
    protected void readFromParcel(Parcel in) {
        this.type = in.readString();
        this.productIdentifier = in.readParcelable(ProductKey.class.getClassLoader());
        this.field_name = in.readString();
        this.field_request_block = in.readString();
        this.message = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.type);
        dest.writeParcelable(this.productIdentifier, flags);
        dest.writeString(this.field_name);
        dest.writeString(this.field_request_block);
        dest.writeString(this.message);
    }

    @Override
    public String toString() {
        return "type=" + this.type + ", productIdentifier=" + this.productIdentifier + ", field_name="
                + this.field_name + ", field_request_block=" + this.field_request_block + ", message="
                + this.message;
    }

}
