/*
 * Gson model holding two lists, tickets of BaseProduct and products of CategoryItem.
 * Deserialization fills it through the no-argument constructor, and the two-argument constructor
 * sets both lists directly. toJson serializes only the products list, not the whole object.
 */
package de.rendavia.mticket.request.manifest;

import de.rendavia.gson.annotations.SerializedName;
import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.model.product.BaseProduct;
import de.rendavia.mticket.model.product.category.CategoryItem;

import java.util.List;

public class ManifestData {
    // JSON keys match the serialized field names of this model
    @SerializedName("b")
    private List<CategoryItem> products;
    @SerializedName("a")
    private List<BaseProduct> tickets;

    public ManifestData() {
    }

    public ManifestData(List<BaseProduct> tickets, List<CategoryItem> products) {
        this.tickets = tickets;
        this.products = products;
    }

    public final List<BaseProduct> getTickets() {
        return this.tickets;
    }

    public final List<CategoryItem> getProducts() {
        return this.products;
    }

    public final String toJson() {
        return GsonHolder.getGson().toJson(this.products);
    }
}
