/*
 * Turns an Android Location into a flat JSON object holding only its class name, latitude,
 * longitude and accuracy. Example: a plain Location at 1.5, 2.5 with accuracy 10 becomes
 * {"class":"android.location.Location","lat":1.5,"lon":2.5,"accuracy":10.0}.
 */
package de.rendavia.mticket.fragment.debug.invocation;

import android.location.Location;

import androidx.annotation.NonNull;

import de.rendavia.gson.JsonElement;
import de.rendavia.gson.JsonObject;
import de.rendavia.gson.JsonSerializationContext;
import de.rendavia.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * Serializes a {@link Location} object.
 */
public final class LocationSerializer implements JsonSerializer {

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    @NonNull
    public final JsonElement serialize(@NonNull final Object input, @NonNull final Type type, @NonNull final JsonSerializationContext context) {
        final Location location = (Location) input;
        final JsonObject object = new JsonObject();
        object.addProperty("class", location.getClass().getName());
        object.addProperty("lat", location.getLatitude());
        object.addProperty("lon", location.getLongitude());
        object.addProperty("accuracy", location.getAccuracy());
        return object;
    }
}
