/*
 * Maps a JSON object to a TypedPayload subclass chosen by its "type" field, then hands the field
 * binding back to the Gson context.
 */
package de.rendavia.mticket.adapters;

import de.rendavia.gson.JsonDeserializationContext;
import de.rendavia.gson.JsonDeserializer;
import de.rendavia.gson.JsonElement;
import de.rendavia.gson.JsonObject;
import de.rendavia.gson.JsonParseException;
import de.rendavia.mticket.model.product.category.payload.CategoryPayload;
import de.rendavia.mticket.model.product.category.payload.ProductPayload;
import de.rendavia.mticket.model.product.category.payload.TypedPayload;

import java.lang.reflect.Type;

public final class CategoryEntryDeserializer implements JsonDeserializer<TypedPayload> {
    @Override
    public TypedPayload deserialize(final JsonElement jsonElement, final Type type, final JsonDeserializationContext context) throws JsonParseException {
        if (jsonElement.isJsonObject()) {
            final JsonObject object = jsonElement.getAsJsonObject();
            // The primitive check guards getAsString, which fails on an object value; a string or
            // a number both pass and are compared as text.
            if (object.has("type") && (object.get("type").isJsonPrimitive())) {
                final String typeString = object.get("type").getAsString();
                // The match is exact and case-sensitive, so "Category" matches neither branch.
                if (typeString.equals("category")) {
                    return context.deserialize(jsonElement, CategoryPayload.class);
                } else if (typeString.equals("product")) {
                    return context.deserialize(jsonElement, ProductPayload.class);
                }
            }
        }
        // Non-objects, a missing or non-primitive type, and unknown values such as "folder" all
        // end here as null rather than as an exception.
        return null;
    }
}
