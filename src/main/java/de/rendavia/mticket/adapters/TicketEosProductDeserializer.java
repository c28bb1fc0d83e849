/*
 * Reads a ProductKey as IntIdentifier when "type" is "TICKeos" and as StringIdentifier when it is
 * "external", leaving all field binding to the context.
 */
package de.rendavia.mticket.adapters;

import de.rendavia.gson.JsonDeserializationContext;
import de.rendavia.gson.JsonDeserializer;
import de.rendavia.gson.JsonElement;
import de.rendavia.gson.JsonObject;
import de.rendavia.gson.JsonParseException;
import de.rendavia.mticket.model.product.IntIdentifier;
import de.rendavia.mticket.model.product.ProductKey;
import de.rendavia.mticket.model.product.StringIdentifier;

import java.lang.reflect.Type;

public final class TicketEosProductDeserializer implements JsonDeserializer<ProductKey> {
    @Override
    public ProductKey deserialize(final JsonElement jsonElement, final Type type, final JsonDeserializationContext context) throws JsonParseException {
        if (jsonElement.isJsonObject()) {
            final JsonObject object = jsonElement.getAsJsonObject();
            if (object.has("type") && (object.get("type").isJsonPrimitive())) {
                final String typeString = object.get("type").getAsString();
                // The match is exact and case-sensitive, so "tickeos" or "External" falls through
                // to null, like a missing or non-primitive type.
                if (typeString.equals("TICKeos")) {
                    return context.deserialize(jsonElement, IntIdentifier.class);
                } else if (typeString.equals("external")) {
                    return context.deserialize(jsonElement, StringIdentifier.class);
                }
            }
        }
        // Callers get null rather than an exception for a non-object element too.
        return null;
    }
}
