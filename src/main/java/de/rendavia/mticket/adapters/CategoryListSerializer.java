/*
 * Writes a list of category items back to a JSON array in the same tree shape the category list
 * deserializer reads: groups become objects, and products are handed to the serialization context.
 */
package de.rendavia.mticket.adapters;

import de.rendavia.gson.JsonArray;
import de.rendavia.gson.JsonElement;
import de.rendavia.gson.JsonObject;
import de.rendavia.gson.JsonSerializationContext;
import de.rendavia.gson.JsonSerializer;
import de.rendavia.mticket.model.product.category.CategoryGroup;
import de.rendavia.mticket.model.product.category.CategoryItem;
import de.rendavia.mticket.model.product.category.ProductNode;
import de.rendavia.mticket.model.product.category.domain.Category;

import java.lang.reflect.Type;
import java.util.List;

public final class CategoryListSerializer implements JsonSerializer {

    @Override
    public final JsonElement serialize(Object obj, Type type, JsonSerializationContext ctx) {
        // The value passed in must be a List of CategoryItem, otherwise the cast or the loop
        // throws ClassCastException.
        List<CategoryItem> items = (List<CategoryItem>) obj;
        JsonArray out = serializeCategories(items, ctx);
        return out;
    }

    /**
     * Each group becomes {"category": ..., "items": [...]} with its children serialized
     * recursively, and "items" is written even when the group has no children. Items of any other
     * subtype are left out.
     */
    private JsonArray serializeCategories(List<CategoryItem> items, JsonSerializationContext ctx) {
        JsonArray arr = new JsonArray();
        for (CategoryItem item : items) {
            if (item instanceof CategoryGroup) {
                JsonObject cObj = new JsonObject();
                CategoryGroup group = (CategoryGroup) item;
                JsonElement catObj = ctx.serialize(group.getCategory(), Category.class);
                cObj.add("category", catObj);
                JsonArray itemsArr = serializeCategories(
                        group.getItems(), ctx);
                cObj.add("items", itemsArr);
                arr.add(cObj);

            }
            else if (item instanceof ProductNode) {
                // The explicit ProductNode type makes the context serialize the element as that
                // class.
                arr.add(ctx.serialize(item, ProductNode.class));
            }
        }
        return arr;
    }
}
