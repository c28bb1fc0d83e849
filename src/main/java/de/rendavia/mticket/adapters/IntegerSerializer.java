/*
 * Writes an Integer as a JSON number primitive; the value passed in must be an Integer, otherwise
 * the cast throws ClassCastException.
 */
package de.rendavia.mticket.adapters;

import de.rendavia.gson.JsonElement;
import de.rendavia.gson.JsonPrimitive;
import de.rendavia.gson.JsonSerializationContext;
import de.rendavia.gson.JsonSerializer;

import java.lang.reflect.Type;

public final class IntegerSerializer implements JsonSerializer {

    @Override
    public final JsonElement serialize(Object o, Type type, JsonSerializationContext ctx) {
        Integer i = (Integer) o;
        return new JsonPrimitive(i);
    }
}
