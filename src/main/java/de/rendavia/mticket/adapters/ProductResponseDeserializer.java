/*
 * Turns a manifest response into ManifestData holding a product list and a category list. Products
 * come from the object's "products" array, and a failure there is logged and replaced by an empty
 * list. Categories come from the "categories" array or, when the response is itself a bare array,
 * from that array directly.
 */
package de.rendavia.mticket.adapters;

import androidx.annotation.NonNull;

import de.rendavia.gson.JsonArray;
import de.rendavia.gson.JsonDeserializationContext;
import de.rendavia.gson.JsonDeserializer;
import de.rendavia.gson.JsonElement;
import de.rendavia.gson.JsonParseException;
import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.model.product.BaseProduct;
import de.rendavia.mticket.model.product.category.CategoryItem;
import de.rendavia.mticket.request.manifest.ManifestData;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class ProductResponseDeserializer implements JsonDeserializer<ManifestData> {

    /**
     * Returns a fixed-size list view over the deserialized array on success; a non-object element,
     * a null result or any exception during parsing gives a new empty ArrayList instead.
     */
    private static List<BaseProduct> parseProducts(@NonNull JsonDeserializationContext context, @NonNull JsonElement element) {
        if (element.isJsonObject()) {
            try {
                JsonArray array = element.getAsJsonObject().getAsJsonArray("products");
                BaseProduct[] result = context.deserialize(array, BaseProduct[].class);
                if (result != null) {
                    return Arrays.asList(result);
                }
            } catch (Exception e) {
                LogCat.e("ProductEndpointResponseDeserializer", "Failed parsing products: " + e.getMessage());
            }
        }
        return new ArrayList<BaseProduct>();
    }

    @Override
    public ManifestData deserialize(final JsonElement element, final Type type, final JsonDeserializationContext context) throws JsonParseException {
        List<BaseProduct> products = parseProducts(context, element);
        JsonArray categoryArray;

        // For a bare array, parseProducts has already returned an empty list, so such a response
        // carries categories only.
        if (element.isJsonArray()) {
            // Fallback mode
            categoryArray = element.getAsJsonArray();
        } else {
            // A missing "categories" key leaves categoryArray null, which the null check in the
            // fallback below turns into an empty list.
            categoryArray = element.getAsJsonObject().getAsJsonArray("categories");
        }

        List<CategoryItem> categories = context.deserialize(categoryArray, GsonHolder.listType);
        // When reading the whole list gives null or nothing, each element is read on its own as
        // CategoryItem; an empty source array still ends as an empty list.
        if (categories == null || categories.isEmpty()) {
            // Fallback parsing mode: deserialize separate categories
            categories = new ArrayList<>();
            if (categoryArray != null) {
                for (JsonElement i : categoryArray) {
                    categories.add((CategoryItem) context.deserialize(i, CategoryItem.class));
                }
            }
        }

        return new ManifestData(products, categories);
    }
}
