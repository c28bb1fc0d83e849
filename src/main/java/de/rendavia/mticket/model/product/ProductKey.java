/*
 * Abstract key naming a product by a type string and a service string, with subclasses supplying
 * the display text and the validity check. Equality and hashing use only these two fields, so keys
 * of different subclasses with equal fields compare equal. The two strings cross a Parcel in
 * type-then-service order. A static helper stamps a cart product and each of its nested
 * subproducts with integer identifiers taken from their product ids.
 */
package de.rendavia.mticket.model.product;

import android.os.Parcel;
import android.os.Parcelable;

import de.rendavia.gson.JsonElement;
import de.rendavia.gson.JsonObject;
import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.model.cart.CartProduct;

import java.util.Map;
import java.util.Set;

public abstract class ProductKey implements Parcelable {

    private String type;
    private String service;

    protected ProductKey(final Parcel parcel) {
        // Reads type before service, matching the order writeToParcel writes them; changing either
        // side alone would swap the two values.
        type = parcel.readString();
        service = parcel.readString();
    }

    public ProductKey() {
    }

    public final String getType() {
        return type;
    }

    public final void setType(final String type) {
        this.type = type;
    }

    public final String getService() {
        return service;
    }

    public final void setService(final String service) {
        this.service = service;
    }

    /**
     * @return true for the key of an external product (type "external"), as opposed to "TICKeos".
     */
    public final boolean isExternal() {
        return "external".equals(type);
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ProductKey)) {
            return false;
        }

        ProductKey eventKey = (ProductKey) obj;
        // A null-safe comparison: two null types match, but a null type never matches a non-null
        // one.
        if (type != null ? !type.equals(eventKey.type) : eventKey.type != null) {
            return false;
        }
        return service != null ? service.equals(eventKey.service) : eventKey.service == null;

    }

    @Override
    public int hashCode() {
        int result = type != null ? type.hashCode() : 0;
        // Combines the two fields with the usual 31 multiplier, consistent with equals; null
        // fields count as 0, so a key with both fields null hashes to 0.
        result = 31 * result + (service != null ? service.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Delegates to the subclass's display text, so logs and string concatenation show that
        // text rather than the raw fields.
        return toDisplayString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(type);
        dest.writeString(service);
    }

    /**
     * Assigns {@link IntIdentifier}s, based on the product id, to the
     * given {@link CartProduct} and its sub{@link CartProduct}s.
     *
     * @param cartProduct cart product to seed
     * @return seeded cartProduct
     */
    public static CartProduct assignIdentifiers(final CartProduct cartProduct) {
        final IntIdentifier parentIdentifier = new IntIdentifier(cartProduct.getProductId());
        cartProduct.setIdentifier(parentIdentifier);
        final JsonObject subProducts = cartProduct.getSubproducts();
        if (subProducts != null) {
            //iterate over subproducts
            Set<Map.Entry<String, JsonElement>> entries = subProducts.entrySet();
            for (Map.Entry<String, JsonElement> entry : entries) {
                final JsonElement jsonElement = entry.getValue();
                // Subproducts are held as raw JSON. Each one is therefore deserialized, given an
                // IntIdentifier from its own product id, and then serialized back.
                final CartProduct subCartProduct = GsonHolder.getGson().fromJson(jsonElement, CartProduct.class);
                //assign identifier, subproducts are based on IntIdentifiers (productId)
                if (subCartProduct != null) {
                    subCartProduct.setIdentifier(new IntIdentifier(subCartProduct.getProductId()));

                    // Writing back through the entry replaces the JSON in the map; without this
                    // the identifier would exist only on the deserialized object and would never
                    // reach the stored JSON.
                    entry.setValue(GsonHolder.getGson().toJsonTree(subCartProduct, CartProduct.class));
                }
            }
        }
        // Re-stores the subproduct object read above, or null if there was none.
        cartProduct.setSubproducts(subProducts);
        return cartProduct;
    }

    public abstract String toDisplayString();

    /**
     * The key as JSON, as {@link de.rendavia.mticket.model.widget.OrderItem} and the widget
     * intents store it.
     */
    public final String toJson() {
        return GsonHolder.getGson().toJson(this, ProductKey.class);
    }

    public abstract boolean isValid();

}
