/*
 * Writes a shop location as JSON with its class name, name, region, identifier and type, and hands
 * its geo location to the Gson context.
 */
package de.rendavia.mticket.fragment.debug.invocation;

import androidx.annotation.NonNull;

import de.rendavia.gson.JsonElement;
import de.rendavia.gson.JsonObject;
import de.rendavia.gson.JsonSerializationContext;
import de.rendavia.gson.JsonSerializer;
import de.rendavia.mticket.TICKeosMobileShopLocation;

import java.lang.reflect.Type;

public final class ShopLocationSerializer implements JsonSerializer {
    @Override
    public final JsonElement serialize(@NonNull final Object input, @NonNull final Type type, @NonNull final JsonSerializationContext context) {
        final TICKeosMobileShopLocation location = (TICKeosMobileShopLocation) input;
        final JsonObject object = new JsonObject();
        object.addProperty("class", location.getClass().getName());
        object.addProperty("name", location.getTMSName());
        object.addProperty("region", location.getTMSRegion());
        object.addProperty("identifier", location.getTMSIdentifier());
        object.addProperty("type", location.getTMSType());
        // Delegating to the context lets Gson pick the serializer registered for the value's type,
        // such as LocationSerializer for an Android Location.
        object.add("geoLocation", context.serialize(location.getTMSGeoLocation()));
        return object;
    }
}
