/*
 * Resolves an Animation2 to LinearAnimation for type "linear" or CircularAnimation for "circular";
 * TicketElementDeserializer registers it on the Gson it builds for animated images.
 */
package de.rendavia.mticket.adapters;

import de.rendavia.gson.JsonDeserializationContext;
import de.rendavia.gson.JsonDeserializer;
import de.rendavia.gson.JsonElement;
import de.rendavia.gson.JsonObject;
import de.rendavia.gson.JsonParseException;
import de.rendavia.mticket.model.ticket.Animation2;
import de.rendavia.mticket.model.ticket.CircularAnimation;
import de.rendavia.mticket.model.ticket.LinearAnimation;

import java.lang.reflect.Type;

public final class TicketShapeDeserializer implements JsonDeserializer<Animation2> {
    @Override
    public Animation2 deserialize(final JsonElement jsonElement, final Type type, final JsonDeserializationContext context) throws JsonParseException {
        if (jsonElement.isJsonObject()) {
            final JsonObject object = jsonElement.getAsJsonObject();
            if (object.has("type") && (object.get("type").isJsonPrimitive())) {
                final String typeString = object.get("type").getAsString();
                if (typeString.equals("linear")) {
                    // The concrete class is passed so the context binds it directly instead of
                    // coming back into this Animation2 adapter.
                    return context.deserialize(jsonElement, LinearAnimation.class);
                } else if (typeString.equals("circular")) {
                    return context.deserialize(jsonElement, CircularAnimation.class);
                }
            }
        }
        // Any other shape name, a missing or non-primitive "type", or a non-object element yields
        // null rather than an exception.
        return null;
    }
}
