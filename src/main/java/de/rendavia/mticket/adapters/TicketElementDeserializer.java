/*
 * Chooses the concrete TicketElement class for a header content object from its "type" string and
 * binds it through the context. The "inherit" type is built directly with no fields read.
 * "animated_image" is parsed by a separately built Gson that resolves Animation2 shapes through
 * TicketShapeDeserializer.
 */
package de.rendavia.mticket.adapters;

import de.rendavia.gson.GsonBuilder;
import de.rendavia.gson.JsonDeserializationContext;
import de.rendavia.gson.JsonDeserializer;
import de.rendavia.gson.JsonElement;
import de.rendavia.gson.JsonObject;
import de.rendavia.gson.JsonParseException;
import de.rendavia.mticket.model.ticket.Animation2;
import de.rendavia.mticket.model.ticket.ClockElement;
import de.rendavia.mticket.model.ticket.ColorElement;
import de.rendavia.mticket.model.ticket.CountdownSecurityMethod;
import de.rendavia.mticket.model.ticket.TicketElement;
import de.rendavia.mticket.model.ticket.TicketHeaderContentAnimatedImage;
import de.rendavia.mticket.model.ticket.TicketHeaderContentCountupSecurity;
import de.rendavia.mticket.model.ticket.TicketHeaderContentGradient;
import de.rendavia.mticket.model.ticket.TicketHeaderContentGyroscopeImage;
import de.rendavia.mticket.model.ticket.TicketHeaderContentImage;
import de.rendavia.mticket.model.ticket.TicketHeaderContentInherit;
import de.rendavia.mticket.model.ticket.TicketHeaderContentSecurityDots;
import de.rendavia.mticket.model.ticket.TicketHeaderContentText;

import java.lang.reflect.Type;

public final class TicketElementDeserializer implements JsonDeserializer<TicketElement> {
    @Override
    public TicketElement deserialize(final JsonElement jsonElement, final Type type, final JsonDeserializationContext context) throws JsonParseException {
        if (jsonElement.isJsonObject()) {
            final JsonObject object = jsonElement.getAsJsonObject();
            if (object.has("type") && (object.get("type").isJsonPrimitive())) {
                // String.equals makes matching case-sensitive, so "Text" matches no branch and the
                // method returns null.
                final String typeString = object.get("type").getAsString();
                if (typeString.equals("inherit")) {
                    // An inherit element takes nothing from the JSON, so any other keys on the
                    // object are ignored.
                    return new TicketHeaderContentInherit();
                } else if (typeString.equals("text")) {
                    return context.deserialize(jsonElement, TicketHeaderContentText.class);
                } else if (typeString.equals("color")) {
                    return context.deserialize(jsonElement, ColorElement.class);
                } else if (typeString.equals("gradient_color")) {
                    return context.deserialize(jsonElement, TicketHeaderContentGradient.class);
                } else if (typeString.equals("analog_clock")) {
                    return context.deserialize(jsonElement, ClockElement.class);
                } else if (typeString.equals("image")) {
                    return context.deserialize(jsonElement, TicketHeaderContentImage.class);
                } else if (typeString.equals("animated_image")) {
                    // A new Gson is built for every animated image, with only the Animation2
                    // adapter registered; adapters set on the outer Gson are not applied anywhere
                    // inside this object.
                    GsonBuilder gsonBuilder = new GsonBuilder();
                    gsonBuilder.registerTypeAdapter(Animation2.class, new TicketShapeDeserializer());
                    // Nested Animation2 values go through TicketShapeDeserializer and so become
                    // LinearAnimation or CircularAnimation by their own "type".
                    return gsonBuilder.create().fromJson(jsonElement, TicketHeaderContentAnimatedImage.class);
                } else if (typeString.equals("countdown_security_method")) {
                    return context.deserialize(jsonElement, CountdownSecurityMethod.class);
                } else if (typeString.equals("countup_security_method")) {
                    return context.deserialize(jsonElement, TicketHeaderContentCountupSecurity.class);
                } else if (typeString.equals("security_dots")) {
                    return context.deserialize(jsonElement, TicketHeaderContentSecurityDots.class);
                } else if (typeString.equals("gyroscope_image")) {
                    return context.deserialize(jsonElement, TicketHeaderContentGyroscopeImage.class);
                }
            }
        }
        // Non-objects and a "type" that is missing or not a primitive also end here as null.
        return null;
    }
}
