/*
 * Builds a CategoryItem tree. An object with an "items" key becomes a CategoryGroup whose children
 * are read again as CategoryItem, so they pass through this adapter again when it is registered
 * for that type; any other object becomes a ProductNode.
 */
package de.rendavia.mticket.adapters;

import de.rendavia.gson.JsonArray;
import de.rendavia.gson.JsonDeserializationContext;
import de.rendavia.gson.JsonDeserializer;
import de.rendavia.gson.JsonElement;
import de.rendavia.gson.JsonParseException;
import de.rendavia.mticket.model.product.category.CategoryGroup;
import de.rendavia.mticket.model.product.category.CategoryItem;
import de.rendavia.mticket.model.product.category.ProductNode;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public final class CategoryWithItemsDeserializer implements JsonDeserializer<CategoryItem> {

    @Override
    public CategoryItem deserialize(final JsonElement jsonElement, final Type type, final JsonDeserializationContext context) throws JsonParseException {
        // getAsJsonObject throws when the element is not an object, so a bare array or primitive
        // ends in an exception, not null.
        if (jsonElement.getAsJsonObject().has("items")) {
            final JsonArray array = jsonElement.getAsJsonObject().get("items").getAsJsonArray();
            final List<CategoryItem> items = new ArrayList<>();
            for (final JsonElement el : array) {
                items.add(context.deserialize(el, CategoryItem.class));
            }
            // Children are collected before the group itself is bound; an empty "items" array
            // still yields a CategoryGroup, just with nothing added.
            final CategoryGroup category = context.deserialize(jsonElement, CategoryGroup.class);
            category.addItems(items);
            return category;
        } else {
            // is a product
            return context.deserialize(jsonElement, ProductNode.class);
        }
    }
}
