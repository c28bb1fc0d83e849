/*
 * Holds a product name and an ordered map of label and value strings, built from a favorite's
 * stored summary JSON and passed between components as a Parcelable. parse first reads the text
 * straight into this class. On a JsonSyntaxException it falls back to parseLegacy for the older
 * array-of-objects form, and any other failure yields null. toString lists only the values, one
 * per line, while toSummaryString puts the name first on a single line.
 */
package de.rendavia.mticket.model;

import android.os.Parcel;
import android.os.Parcelable;

import de.rendavia.gson.JsonArray;
import de.rendavia.gson.JsonElement;
import de.rendavia.gson.JsonObject;
import de.rendavia.gson.JsonParser;
import de.rendavia.gson.JsonSyntaxException;
import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.model.product.Favorite;

import java.util.LinkedHashMap;
import java.util.Map;

public class ProductSummary implements Parcelable {

    public static final Creator<ProductSummary> CREATOR = new Creator<ProductSummary>() {
        public ProductSummary createFromParcel(Parcel source) {
            return new ProductSummary(source);
        }

        public ProductSummary[] newArray(int size) {
            return new ProductSummary[size];
        }
    };
    private String product_name;
    private Map<String, String> product_values;

    public ProductSummary(String product_name, Map<String, String> product_values) {
        this.product_name = product_name;
        this.product_values = product_values;
    }

    public final void setProductName(String product_name) {
        this.product_name = product_name;
    }

    public final Map<String, String> getProductValues() {
        return this.product_values;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.product_name);
        parcel.writeMap(this.product_values);
    }

    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        // Example: values {Zone: A, Class: 2} give "Zone: A\nClass: 2\n", and product_name is left
        // out.
        for (Map.Entry<String, String> entry : this.product_values.entrySet()) {
            stringBuilder.append(entry.getKey()).append(": ").append(entry.getValue()).append("\n");
        }
        return stringBuilder.toString();
    }

    public final String toSummaryString() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(this.product_name);
        // Example: name "Day ticket" with {Zone: A} gives "Day ticket, Zone: A"; a null name is
        // appended as the text "null".
        for (Map.Entry<String, String> entry : this.product_values.entrySet()) {
            stringBuilder.append(", ").append(entry.getKey()).append(": ").append(entry.getValue());
        }
        return stringBuilder.toString();
    }

    public static ProductSummary parse(Favorite favorite) {
        try {
            // Malformed text also lands in parseLegacy, which then returns null itself. Other
            // exceptions are logged under SummaryResult and return null, so callers must handle
            // null.
            return GsonHolder.getGson().fromJson(favorite.getFavoriteFieldSummary(), ProductSummary.class);
        } catch (JsonSyntaxException e) {
            return parseLegacy(favorite.getFavoriteFieldSummary());
        } catch (Exception e2) {
            LogCat.stackTrace("SummaryResult", e2);
            return null;
        }
    }


    /**
     * Parses a product summary in the old format, where product_values is an array of objects.
     *
     * @param htmlStringEncoded summary JSON
     * @return product summary
     */
    private static ProductSummary parseLegacy(String htmlStringEncoded) {
        try {
            // Example: {"product_name":"X","product_values":[{"Zone":"A"},{"Class":"2"}]} gives
            // the map Zone→A, Class→2 in that order. A key repeated in a later object overwrites
            // the value but keeps its first position. A missing product_values, or a non-primitive
            // value, throws, and the catch below returns null.
            final JsonObject jsonTree = new JsonParser().parse(htmlStringEncoded).getAsJsonObject();
            final Map<String, String> map = new java.util.LinkedHashMap<>();
            final JsonArray array = jsonTree.get("product_values").getAsJsonArray();
            for (int i = 0; i < array.size(); i++) {
                for (Map.Entry<String, JsonElement> entry : array.get(i).getAsJsonObject().entrySet()) {
                    map.put(entry.getKey(), entry.getValue().getAsString());
                }
            }

            String productName = null;
            JsonElement jProductName = jsonTree.get("product_name");
            if (!GsonHolder.isJsonEmpty(jProductName)) {
                productName = jProductName.getAsString();
            }

            return new ProductSummary(productName, map);
        } catch (RuntimeException e) {
            LogCat.stackTrace("SummaryResult", e);
            return null;
        }
    }

    ProductSummary(Parcel parcel) {
        this.product_name = parcel.readString();
        // A LinkedHashMap keeps the entries in the order writeToParcel wrote them, which toString
        // and toSummaryString rely on.
        this.product_values = new LinkedHashMap();
        parcel.readMap(this.product_values, getClass().getClassLoader());
    }
}
