/*
 * Logs a call about a product. It keeps the same fields as its parent but reports type 1, so rows
 * come back as this class, and its short argument text names the product instead of dumping the
 * JSON.
 */
package de.rendavia.mticket.peer.invocation;

import android.database.Cursor;
import android.os.Parcel;

import de.rendavia.gson.JsonElement;
import de.rendavia.gson.JsonObject;

public final class ProductInvocationRecord extends InvocationRecord {
    /**
     * Takes args and result before the throwable, the reverse of the parent constructor's
     * parameter order.
     */
    public ProductInvocationRecord(int kind, String method, JsonElement args, JsonElement result, Throwable throwable) {
        super(kind, method, throwable, args, result);
    }

    public ProductInvocationRecord(Cursor cursor) {
        super(cursor);
    }

    @Override
    public CharSequence describeArguments(int flags) {
        // With bit 2, args shaped like {"productData":{"productIdentifier":"A1"}} give "Product:
        // A1". Any other shape, or flags without bit 2, fall back to the full JSON text.
        if ((flags & 2) == 2) {
            final JsonElement args = getArgs();
            if (args != null && args.isJsonObject()) {
                final JsonObject argsObject = args.getAsJsonObject();
                final JsonElement productData = argsObject.get("productData");
                if (productData != null && productData.isJsonObject()) {
                    final JsonObject productDataObject = productData.getAsJsonObject();
                    final JsonElement productIdentifier = productDataObject.get("productIdentifier");
                    if (productIdentifier != null && productIdentifier.isJsonPrimitive()) {
                        return "Product: " + productIdentifier.getAsString();
                    }
                }
            }
        }
        return super.describeArguments(flags);
    }

    @Override
    public int getType() {
        return 1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public ProductInvocationRecord(Parcel in) {
        super(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    /**
     * Rebuilds the record through the Parcel constructor, which reads the fields in the order the
     * parent writes them.
     */
    public static final Creator<ProductInvocationRecord> CREATOR = new Creator<ProductInvocationRecord>() {
        @Override
        public ProductInvocationRecord createFromParcel(Parcel source) {
            return new ProductInvocationRecord(source);
        }

        @Override
        public ProductInvocationRecord[] newArray(int size) {
            return new ProductInvocationRecord[size];
        }
    };
}
