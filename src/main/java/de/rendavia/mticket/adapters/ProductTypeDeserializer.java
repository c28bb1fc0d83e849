/*
 * Reads a correction object and picks its class from the "type" field. "date" and "subproduct"
 * select the two correction classes, and the context deserializes the full object as the chosen
 * class.
 */
package de.rendavia.mticket.adapters;

import de.rendavia.gson.JsonDeserializationContext;
import de.rendavia.gson.JsonDeserializer;
import de.rendavia.gson.JsonElement;
import de.rendavia.gson.JsonObject;
import de.rendavia.gson.JsonParseException;
import de.rendavia.mticket.model.error.DateCorrection;
import de.rendavia.mticket.model.error.SubProductCorrection;

import java.lang.reflect.Type;

public final class ProductTypeDeserializer implements JsonDeserializer {
    @Override
    public final Object deserialize(JsonElement element, Type t, JsonDeserializationContext ctx) throws JsonParseException {
        if (!element.isJsonObject()) {
            return null;
        }
        JsonObject dataMap = element.getAsJsonObject();
        if (dataMap.has("type") && dataMap.get("type").isJsonPrimitive()) {
            String type = dataMap.get("type").getAsString();
            if ("date".equals(type)) {
                return ctx.deserialize(element, DateCorrection.class);

            } else if ("subproduct".equals(type)) {
                return ctx.deserialize(element, SubProductCorrection.class);
            }
            // Any other type string gives null, the same as a missing or non-primitive type, so
            // unknown corrections are dropped without a log entry.
            return null;
        } else {
            return null;
        }
    }
}
