/*
 * Turns a JSON array into a tree of category items. Each element is first read as a typed payload
 * through the deserialization context, then mapped to a product leaf or a category group.
 * deserialize stores the context in a field and starts the recursion in parseItems, which calls
 * itself for every nested "items" array, so the field must be set before parseItems runs.
 */
package de.rendavia.mticket.adapters;

import de.rendavia.gson.JsonArray;
import de.rendavia.gson.JsonDeserializationContext;
import de.rendavia.gson.JsonDeserializer;
import de.rendavia.gson.JsonElement;
import de.rendavia.gson.JsonParseException;
import de.rendavia.mticket.model.product.ProductKey;
import de.rendavia.mticket.model.product.category.CategoryGroup;
import de.rendavia.mticket.model.product.category.CategoryItem;
import de.rendavia.mticket.model.product.category.ProductNode;
import de.rendavia.mticket.model.product.category.domain.Category;
import de.rendavia.mticket.model.product.category.domain.CategoryIdentifier;
import de.rendavia.mticket.model.product.category.domain.ResourceIdentifier;
import de.rendavia.mticket.model.product.category.payload.CategoryIdentifierPayload;
import de.rendavia.mticket.model.product.category.payload.CategoryPayload;
import de.rendavia.mticket.model.product.category.payload.ProductPayload;
import de.rendavia.mticket.model.product.category.payload.ResourceIdentifierPayload;
import de.rendavia.mticket.model.product.category.payload.TypedPayload;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public final class CategoryListDeserializer implements JsonDeserializer {

    /**
     * Set on each deserialize call and read by every recursive parseItems call, so it holds the
     * context of the most recent call.
     */
    private JsonDeserializationContext context;

    /**
     * Builds one tree level in array order and drops elements whose payload is neither a product
     * nor a category. Example: [{category A, items:[{product P}]}, {product Q}] gives [group A
     * holding node P, node Q].
     */
    private List<CategoryItem> parseItems(JsonArray itemsArray) {
        List<CategoryItem> itemsList = new ArrayList<>();
        for (JsonElement itemElement:itemsArray) {
            // The context decides which payload subclass comes back, not this method.
            TypedPayload item = context.deserialize(itemElement, TypedPayload.class);
            if (item instanceof ProductPayload) {
                ProductKey productKey = ((ProductPayload) item).getProductIdentifier();
                itemsList.add(new ProductNode(productKey));
            }
            else if (item instanceof CategoryPayload) {
                CategoryPayload categoryItem = (CategoryPayload) item;

                CategoryIdentifierPayload catId = categoryItem.getCategoryIdentifier();
                String id = catId.getId();
                String type = catId.getType();
                CategoryIdentifier categoryIdentifier = new CategoryIdentifier(id, type);

                String name = categoryItem.getCategoryName();
                String description = categoryItem.getCategoryDescription();

                // Stays null when the payload has no resource identifier, so the Category is then
                // built without one.
                ResourceIdentifier resourceIdentifier = null;
                if (categoryItem.getResourceIdentifier() != null) {
                    ResourceIdentifierPayload resourceId = categoryItem.getResourceIdentifier();
                    String resourceIdType = resourceId.getType();
                    String resourceIdPath = resourceId.getPath();
                    resourceIdentifier = new ResourceIdentifier(resourceIdType, resourceIdPath);
                }

                Category category = new Category(categoryIdentifier, name, description, resourceIdentifier);

                CategoryGroup subNode = new CategoryGroup(category);
                // Children are read from the raw JSON element, not from the payload, so a category
                // without an "items" key yields a group with nothing added to it.
                if (itemElement.getAsJsonObject().has("items")) {
                    JsonArray sItemsArray = itemElement.getAsJsonObject().get("items").getAsJsonArray();
                    subNode.addItems(parseItems(sItemsArray));
                }
                itemsList.add(subNode);
            }
        }
        return itemsList;
    }

    @Override
    public final Object deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext ctx)
            throws JsonParseException {
        context = ctx;
        JsonArray eleArray = jsonElement.getAsJsonArray();
        return parseItems(eleArray);
    }
}
