/*
 * Chooses the init-parameter class for a payment object from its "type" string, then deserializes
 * the full object through the context as that class.
 */
package de.rendavia.mticket.adapters;

import de.rendavia.gson.JsonDeserializationContext;
import de.rendavia.gson.JsonDeserializer;
import de.rendavia.gson.JsonElement;
import de.rendavia.gson.JsonObject;
import de.rendavia.gson.JsonParseException;
import de.rendavia.mticket.model.initparams.InitParameters;
import de.rendavia.mticket.model.initparams.InitParametersGooglePay;
import de.rendavia.mticket.model.initparams.OrderParameters;

import java.lang.reflect.Type;

public final class PaymentTypeDeserializer implements JsonDeserializer {
    @Override
    public final Object deserialize(JsonElement element, Type t, JsonDeserializationContext c) throws JsonParseException {
        if (!element.isJsonObject()) {
            return null;
        }

        JsonObject dataMap = element.getAsJsonObject();
        // Matching is exact and case-sensitive. An unknown type, a missing or non-primitive
        // "type", or a non-object element all give null, and there is no fallback class.
        if (dataMap.has("type") && dataMap.get("type").isJsonPrimitive()) {
            String type = dataMap.get("type").getAsString();

            if (type.equals("MobilePay")) {
                return (InitParameters) c.deserialize(element, OrderParameters.class);
            }
            if (type.equals("GooglePay")) {
                return (InitParameters) c.deserialize(element, InitParametersGooglePay.class);
            }
        }
        return null;
    }
}
