/*
 * Describes one validation failure: an optional product key, the form block and field it refers
 * to, a message and a code. It exposes the target through ValidationTarget and offers checks on
 * whether the target and the message are usable. Value equality covers all five fields, and the
 * same five are carried through Android parcels, where the parcel constructor must read them in
 * the order writeToParcel writes them.
 */
package de.rendavia.mticket.model.error;

import android.os.Parcel;
import android.os.Parcelable;

import de.rendavia.mticket.model.product.ProductKey;

public class ValidationError implements Parcelable, ValidationTarget {

    private ProductKey identifier;
    private String field_request_block;
    private String field_name;
    private String error_message;
    private String error_code;

    public ValidationError() {
    }

    /**
     * Leaves block and field name null, so isFieldInvalid returns true for an error built this
     * way.
     */
    public ValidationError(String errorMessage) {
        this.error_message = errorMessage;
    }

    public ValidationError(String field_request_block, String field_name, String error_message) {
        this.field_request_block = field_request_block;
        this.field_name = field_name;
        this.error_message = error_message;
    }

    @Override
    public final ProductKey getProductIdentifier() {
        return this.identifier;
    }

    @Override
    public final String getFieldRequestBlock() {
        return this.field_request_block;
    }

    @Override
    public final String getFieldName() {
        return this.field_name;
    }

    public final String getErrorMessage() {
        return this.error_message;
    }

    public final String getErrorCode() {
        return this.error_code;
    }

    /**
     * Returns {@code true} if the selected field is invalid, {@code false} otherwise. The field is considered invalid,
     * if the error doesn't contain information on the field, to which it is hinting.
     *
     * @return {@code true} if the field is invalid, {@code false} otherwise
     */
    public final boolean isFieldInvalid() {
        // Either part missing is enough: block "payment" with an empty field name still counts as
        // invalid, since the two checks are joined with or.
        boolean invalid = this.field_request_block == null || this.field_request_block.length() == 0;
        invalid = this.field_name == null || this.field_name.length() == 0 || invalid;

        return invalid;
    }

    public final boolean hasErrorMessage() {
        // Only null and the empty string count as absent; a message of a single space still
        // returns true.
        return this.error_message != null && this.error_message.length() > 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "ValidationError{" +
                "identifier=" + this.identifier +
                ", field_name=" + this.field_name +
                ", field_request_block=" + this.field_request_block +
                ", error_message=" + this.error_message +
                ", error_code=" + this.error_code +
                "}";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // instanceof rather than a class comparison lets a subclass instance compare equal to a
        // plain ValidationError with the same fields.
        if (!(o instanceof ValidationError)) {
            return false;
        }

        ValidationError that = (ValidationError) o;

        // Each field is compared null-safely: two nulls match, a null and a non-null do not; the
        // identifier delegates to ProductKey.equals.
        if (this.identifier != null ? !this.identifier.equals(that.identifier) : that.identifier != null) {
            return false;
        }
        if (this.field_name != null ? !this.field_name.equals(that.field_name) : that.field_name != null) {
            return false;
        }
        if (this.field_request_block != null ? !this.field_request_block.equals(that.field_request_block) : that.field_request_block != null) {
            return false;
        }
        if (this.error_message != null ? !this.error_message.equals(that.error_message) : that.error_message != null) {
            return false;
        }
        return (this.error_code != null ? this.error_code.equals(that.error_code) : that.error_code == null);

    }

    @Override
    public int hashCode() {
        // Combines the same five fields as equals, null as 0, multiplying by 31 at each step, so
        // equal errors give equal hashes; a field added to equals must be added here too.
        int result = this.identifier != null ? this.identifier.hashCode() : 0;
        result = 31 * result + (this.field_name != null ? this.field_name.hashCode() : 0);
        result = 31 * result + (this.field_request_block != null ? this.field_request_block.hashCode() : 0);
        result = 31 * result + (this.error_message != null ? this.error_message.hashCode() : 0);
        result = 31 * result + (this.error_code != null ? this.error_code.hashCode() : 0);

        return result;
    }

    /**
     * Order here is identifier, block, name, message, code, matching writeToParcel; the block
     * precedes the name, unlike the layout in ProductValidation.
     */
    public ValidationError(Parcel in) {
        this.identifier = in.readParcelable(ProductKey.class.getClassLoader());
        this.field_request_block = in.readString();
        this.field_name = in.readString();
        this.error_message = in.readString();
        this.error_code = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.identifier, flags);
        dest.writeString(this.field_request_block);
        dest.writeString(this.field_name);
        dest.writeString(this.error_message);
        dest.writeString(this.error_code);
    }

    public static final Creator<ValidationError> CREATOR = new Creator<ValidationError>() {

        @Override
        public ValidationError createFromParcel(Parcel source) {
            return new ValidationError(source);
        }

        @Override
        public ValidationError[] newArray(int size) {
            return new ValidationError[size];
        }
    };

}
