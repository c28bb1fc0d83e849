/*
 * Converts JSON values into Date objects, with the format and its time zone fixed once when the
 * deserializer is constructed.
 */
package de.rendavia.mticket.adapters;

import de.rendavia.gson.JsonDeserializationContext;
import de.rendavia.gson.JsonDeserializer;
import de.rendavia.gson.JsonElement;
import de.rendavia.gson.JsonParseException;
import de.rendavia.gson.JsonPrimitive;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.LogCat;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * JSON date deserializer.
 * Strings are parsed as yyyy-MM-dd HH:mm:ss in the time zone of the active backend,
 * numbers as milliseconds since the epoch.
 */
public final class DateDeserializer implements JsonDeserializer {
    /**
     * Shared by every parse, and its time zone is set only in the constructor, so a later change
     * of active backend does not affect an existing instance.
     */
    private DateFormat dateFormat;

    public DateDeserializer() {
        this("yyyy-MM-dd HH:mm:ss");
    }

    private DateDeserializer(String formatK) {
        dateFormat = new SimpleDateFormat(formatK, Locale.ENGLISH);
        try {
            // If no backend is active, the IllegalStateException is only logged and the format
            // keeps the JVM default time zone.
            dateFormat.setTimeZone(BackendManager.getActiveBackend().getTimeZone());
        } catch (IllegalStateException ex) {
            LogCat.e("DateDeserializer", ex.getMessage());
        }
    }

    @Override
    public final Object deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext ctx)
            throws JsonParseException {
        Date date = parseDate(jsonElement);
        return date;
    }

    /**
     * Returns null for objects, arrays, JSON null, booleans and strings that fail to parse. Parse
     * failures are logged, not thrown. Numbers are epoch milliseconds, so 0 gives the start of
     * 1970 in UTC.
     */
    private Date parseDate(JsonElement jsonElement) throws JsonParseException {
        Date date = null;
        try {
            if (jsonElement.isJsonPrimitive()) {
                JsonPrimitive value = jsonElement.getAsJsonPrimitive();
                if (value.isString()) {
                    date = dateFormat.parse(value.getAsString());
                } else if (value.isNumber()) {
                    date = new Date(value.getAsLong());
                }
            }
        } catch (ParseException ex) {
            LogCat.e("DateDeserializer", "deserialize " + ex.getClass().getSimpleName() + ": " + ex.getMessage());
        }
        return date;
    }
}
