/*
 * Writes and reads AbstractTicket polymorphically. Writing checks the runtime class for
 * TickeosProductTicket or ExternalProductTicket. Reading picks one of those two classes from the
 * "action" string: the REBUY, CREATE_FAVORITE and PERSONAL_TOPSELLER actions map to the TICKEOS or
 * EXTERNAL class by their prefix.
 */
package de.rendavia.mticket.adapters;

import de.rendavia.gson.JsonDeserializationContext;
import de.rendavia.gson.JsonDeserializer;
import de.rendavia.gson.JsonElement;
import de.rendavia.gson.JsonNull;
import de.rendavia.gson.JsonObject;
import de.rendavia.gson.JsonParseException;
import de.rendavia.gson.JsonSerializationContext;
import de.rendavia.gson.JsonSerializer;
import de.rendavia.mticket.model.ticket.entry.AbstractTicket;
import de.rendavia.mticket.model.ticket.entry.ExternalProductTicket;
import de.rendavia.mticket.model.ticket.entry.TickeosProductTicket;

import java.lang.reflect.Type;

public class TicketActionDeserializer implements JsonDeserializer<AbstractTicket>, JsonSerializer<AbstractTicket> {

    private static final String TAG = "n";

    @Override
    public JsonElement serialize(final AbstractTicket src, final Type type, final JsonSerializationContext context) {
        // Passing the concrete class makes the context use that class's own binding instead of the
        // AbstractTicket adapter, which would otherwise be reached again for the same object.
        if (src instanceof TickeosProductTicket) {
            return context.serialize(src, TickeosProductTicket.class);
        } else if (src instanceof ExternalProductTicket) {
            return context.serialize(src, ExternalProductTicket.class);
        }
        // Any other AbstractTicket subclass is written as JSON null, so its data does not appear
        // in the output.
        return JsonNull.INSTANCE;
    }

    @Override
    public AbstractTicket deserialize(final JsonElement jsonElement, final Type type, final JsonDeserializationContext context) throws JsonParseException {
        if (jsonElement.isJsonObject()) {
            final JsonObject object = jsonElement.getAsJsonObject();
            if (object.has("action") && (object.get("action").isJsonPrimitive())) {
                final String actionString = object.get("action").getAsString();
                if ("PRODUCT_TICKEOS_REBUY".equals(actionString) || "PRODUCT_TICKEOS_CREATE_FAVORITE".equals(actionString) || "PRODUCT_TICKEOS_PERSONAL_TOPSELLER".equals(actionString)) {
                    return context.deserialize(jsonElement, TickeosProductTicket.class);
                } else if ("PRODUCT_EXTERNAL_REBUY".equals(actionString) || "PRODUCT_EXTERNAL_CREATE_FAVORITE".equals(actionString) || "PRODUCT_EXTERNAL_PERSONAL_TOPSELLER".equals(actionString)) {
                    return context.deserialize(jsonElement, ExternalProductTicket.class);
                } else {
                    // An unknown action such as "PRODUCT_TICKEOS_DELETE" gives null, the same as a
                    // missing, non-primitive or non-object input below.
                    return null;
                }
            }
        }
        return null;
    }
}
