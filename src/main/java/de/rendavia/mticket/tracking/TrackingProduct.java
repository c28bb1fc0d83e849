/*
 * Converts a cart product into a tracking record with a composite identifier, origin, ticket name,
 * categories, a fixed delivery method "mobile", a formatted price, the currency and a start
 * location. The identifier joins the product's ticket matching name with those of its subproducts.
 * The subproducts are decoded from JSON with the shared Gson and resolved through ProductTable
 * using the given Context. getTrackingProductArray maps a whole cart list this way and is what
 * TrackingCart calls.
 */
package de.rendavia.mticket.tracking;

import android.content.Context;

import androidx.annotation.NonNull;

import de.rendavia.gson.JsonElement;
import de.rendavia.mticket.common.CurrencyFormat;
import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.model.cart.CartProduct;
import de.rendavia.mticket.model.product.BaseProduct;
import de.rendavia.mticket.peer.product.ProductTable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TrackingProduct {
    private String identifier;
    private String origin;
    private String name;
    private List<String> categories;
    private String delivery_method;
    private String price;
    private String currency;
    private String startLocation;

    private TrackingProduct(String identifier, String origin, String name, List<String> categories, String delivery_method, String price, String currency, String startLocation) {
        this.identifier = identifier;
        this.origin = origin;
        this.name = name;
        this.categories = categories;
        this.delivery_method = delivery_method;
        this.price = price;
        this.currency = currency;
        this.startLocation = startLocation;
    }

    /**
     * The price stays null when the cart product has none. The start location is empty unless a
     * location is set, in which case it reads "name (id)". For example, a location named Central
     * with id 42 gives "Central (42)".
     */
    public static TrackingProduct getTrackingProduct(@NonNull CartProduct cartProduct, @NonNull Context context) {
        String identifier = buildTrackingProductIdentifier(cartProduct, context);

        String price = null;
        if (cartProduct.getPrice() != null) {
            price = CurrencyFormat.formatAmount(cartProduct.getPrice());
        }
        String startLocation = "";

        if (null != cartProduct.getLocation()) {
            startLocation = cartProduct.getLocation().getName() + " (" + cartProduct.getLocation().getId() + ")";
        }
        return new TrackingProduct(identifier,
                cartProduct.getOrigin(),
                cartProduct.getTicketName(),
                cartProduct.getCategories(),
                "mobile",
                price,
                cartProduct.getCurrency(),
                startLocation
        );
    }

    /**
     * Appends "_" plus each subproduct's ticket matching name to the product's own matching name,
     * following the subproduct map's entry order. For example, "day" with subproducts resolving to
     * "zone1" and "adult" gives "day_zone1_adult". Without subproducts the result is the matching
     * name alone.
     */
    private static String buildTrackingProductIdentifier(@NonNull CartProduct cartProduct, @NonNull Context context) {
        StringBuilder identifier = new StringBuilder();
        identifier.append(cartProduct.getTicketMatchingName());

        if (null != cartProduct.getSubproducts()) {
            // a multiple choice holds an array of subproducts, each like the one of a single choice
            List<JsonElement> values = new ArrayList<>();
            for (Map.Entry<String, JsonElement> entry : cartProduct.getSubproducts().entrySet()) {
                if (entry.getValue().isJsonArray()) {
                    for (JsonElement value : entry.getValue().getAsJsonArray()) {
                        values.add(value);
                    }
                } else {
                    values.add(entry.getValue());
                }
            }
            for (JsonElement value : values) {
                // Each value is decoded into a CartProduct. A null result, as Gson gives for a
                // JSON null, is skipped and adds nothing to the identifier.
                CartProduct subproduct = GsonHolder.getGson().fromJson(value, CartProduct.class);
                if (subproduct == null) {
                    continue;
                }

                // The product key must resolve in the product table, because the result is
                // dereferenced right away without a null check.
                BaseProduct product = ProductTable.findByIdentifierWithContext(
                        context,
                        subproduct.getProductKey()
                );

                identifier.append("_");
                identifier.append(product.getTicketMatchingName());
            }
        }

        return identifier.toString();
    }

    /**
     * Package-private helper that returns a new list with one entry per cart product in the same
     * order; the list is empty for empty input.
     */
    static List<TrackingProduct> getTrackingProductArray(List<CartProduct> cartProductList, Context context) {
        List<TrackingProduct> trackingProductList = new ArrayList<>();
        for (CartProduct cartProduct : cartProductList) {
            trackingProductList.add(getTrackingProduct(cartProduct, context));
        }

        return trackingProductList;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getOrigin() {
        return origin;
    }

    public String getName() {
        return name;
    }

    public List<String> getCategories() {
        return categories;
    }

    public String getDeliveryMethod() {
        return delivery_method;
    }

    public String getPrice() {
        return price;
    }

    public String getCurrency() {
        return currency;
    }

    @Override
    public String toString() {
        // startLocation is printed only when it is non-empty, which happens only when the cart
        // product had a location.
        return "TrackingProduct{"
                + "identifier='" + identifier + '\''
                + ", orgin='" + origin + '\''
                + ", name='" + name + '\''
                + ", categories='" + categories + '\''
                + ", delivery_method='" + delivery_method + '\''
                + ", price=" + price
                + ", currency='" + currency + '\''
                + ("".equals(startLocation) ? "" : ", startLocation=' " + startLocation + "'")
                + '}';
    }
}
