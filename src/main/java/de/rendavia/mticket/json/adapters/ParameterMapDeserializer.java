package de.rendavia.mticket.json.adapters;

import de.rendavia.gson.JsonDeserializationContext;
import de.rendavia.gson.JsonDeserializer;
import de.rendavia.gson.JsonElement;
import de.rendavia.gson.JsonParseException;
import de.rendavia.mticket.json.JsonMaps;
import de.rendavia.mticket.model.ParameterMap;

import java.lang.reflect.Type;

/**
 * Reads a JSON object into a ParameterMap of plain values (see JsonMaps); anything else gives
 * null.
 */
public final class ParameterMapDeserializer implements JsonDeserializer<ParameterMap> {
    @Override
    public ParameterMap deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException {
        // JSON null, arrays and primitives give a null map instead of an exception, so a wrongly
        // typed field is dropped.
        if (!json.isJsonObject()) {
            return null;
        }
        return JsonMaps.fillMap(json.getAsJsonObject(), new ParameterMap());
    }
}
