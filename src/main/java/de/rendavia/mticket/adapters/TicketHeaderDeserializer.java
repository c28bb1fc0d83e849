/*
 * Selects the TicketContent2 class for a ticket header. An object whose "type" is "eos2.0" becomes
 * TicketHeaderWithReturn, and an object with no usable "type" becomes a plain TicketHeader.
 */
package de.rendavia.mticket.adapters;

import de.rendavia.gson.JsonDeserializationContext;
import de.rendavia.gson.JsonDeserializer;
import de.rendavia.gson.JsonElement;
import de.rendavia.gson.JsonObject;
import de.rendavia.gson.JsonParseException;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.model.ticket.TicketContent2;
import de.rendavia.mticket.model.ticket.TicketHeader;
import de.rendavia.mticket.model.ticket.TicketHeaderWithReturn;

import java.lang.reflect.Type;

public final class TicketHeaderDeserializer implements JsonDeserializer<TicketContent2> {
    @Override
    public TicketContent2 deserialize(final JsonElement jsonElement, final Type type, final JsonDeserializationContext context) throws JsonParseException {
        if (jsonElement.isJsonObject()) {
            final JsonObject object = jsonElement.getAsJsonObject();
            // A "type" that is present but not a primitive also takes the else branch, so it too
            // is read as a plain TicketHeader.
            if (object.has("type") && (object.get("type").isJsonPrimitive())) {
                final String typeString = object.get("type").getAsString();
                if (typeString.equals("eos2.0")) {
                    return context.deserialize(jsonElement, TicketHeaderWithReturn.class);
                }
            } else {
                // headers without a type use the plain header format
                return context.deserialize(jsonElement, TicketHeader.class);
            }
        }
        // Reached for non-object elements and for a primitive "type" other than "eos2.0", such as
        // "eos3.0"; both are logged before null is returned.
        LogCat.e("TicketHeaderDeserialize", "Configuration Error. Unknown Header format received.");
        return null;
    }
}
