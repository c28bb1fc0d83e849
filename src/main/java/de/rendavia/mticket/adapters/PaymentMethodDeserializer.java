/*
 * Picks the init-parameter class for a payment method object by its "id" string, then lets the
 * context deserialize the whole object as that class.
 */
package de.rendavia.mticket.adapters;

import de.rendavia.gson.JsonDeserializationContext;
import de.rendavia.gson.JsonDeserializer;
import de.rendavia.gson.JsonElement;
import de.rendavia.gson.JsonObject;
import de.rendavia.gson.JsonParseException;
import de.rendavia.mticket.model.initparams.BaseInitParameters;
import de.rendavia.mticket.model.initparams.OrderInitParameters;
import de.rendavia.mticket.model.initparams.WalletInitParameters;

import java.lang.reflect.Type;

public final class PaymentMethodDeserializer implements JsonDeserializer {
    @Override
    public final Object deserialize(JsonElement element, Type t, JsonDeserializationContext c) throws JsonParseException {
        if (!element.isJsonObject()) {
            return null;
        }

        JsonObject dataMap = element.getAsJsonObject();
        // Only a primitive "id" is used. A missing or non-primitive id gives null, just as a
        // non-object element does.
        if (dataMap.has("id") && dataMap.get("id").isJsonPrimitive()) {
            String id = dataMap.get("id").getAsString();

            if (id.equals("mobile_pay")) {
                return (BaseInitParameters) c.deserialize(element, OrderInitParameters.class);
            }
            if (id.equals("google_pay")) {
                return (BaseInitParameters) c.deserialize(element, WalletInitParameters.class);
            }
            // Any other id falls back to the base class rather than to null; ids are matched
            // exactly and case-sensitively.
            return (BaseInitParameters) c.deserialize(element, BaseInitParameters.class);
        }
        return null;
    }
}
