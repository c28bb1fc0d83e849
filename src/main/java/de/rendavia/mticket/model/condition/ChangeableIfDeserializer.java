/*
 * Turns a JSON object's "type" member into a Condition for Gson. The value "always" yields an
 * AlwaysCondition and "never" yields a NeverCondition. Any other input yields null, and an
 * unrecognised type string is logged first.
 */
package de.rendavia.mticket.model.condition;

import de.rendavia.gson.JsonDeserializationContext;
import de.rendavia.gson.JsonDeserializer;
import de.rendavia.gson.JsonElement;
import de.rendavia.gson.JsonObject;
import de.rendavia.gson.JsonParseException;
import de.rendavia.mticket.common.LogCat;

import java.lang.reflect.Type;

/**
 * Custom Gson deserializer for {@link Condition}-Classes
 */
public final class ChangeableIfDeserializer implements JsonDeserializer<Condition> {

    @Override
    public Condition deserialize(JsonElement jsonElement, Type type,
            JsonDeserializationContext jsonDeserializerContext) throws JsonParseException {

        if (jsonElement.isJsonObject()) {
            JsonObject conditionObject = jsonElement.getAsJsonObject();
            // Only a primitive "type" value is read as a string. A missing or non-primitive value
            // falls through to null without a log entry.
            if (conditionObject.has("type") && conditionObject.get("type").isJsonPrimitive()) {
                String typeString = conditionObject.get("type").getAsString();
                if ("always".equals(typeString)) {
                    return new AlwaysCondition();
                } else if ("never".equals(typeString)) {
                    return new NeverCondition();
                } else {
                    LogCat.e("ChangeableIfDeserializer", "deserialize: unkown type=" + typeString);
                }
            }
        }
        // Null, not an exception, is the result for every element that matched neither name,
        // including non-object elements.
        return null;
    }
}
