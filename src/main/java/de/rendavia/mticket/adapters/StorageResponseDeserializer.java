/*
 * Reads a storage response in one of three shapes: an object with a "storages" array, an object
 * with an "errors" array, or a single storage object. The result is wrapped in StorageResponse
 * with the unused side left null, and "storages" wins when both keys are present.
 */
package de.rendavia.mticket.adapters;

import de.rendavia.gson.JsonDeserializationContext;
import de.rendavia.gson.JsonDeserializer;
import de.rendavia.gson.JsonElement;
import de.rendavia.gson.JsonObject;
import de.rendavia.gson.JsonParseException;
import de.rendavia.mticket.model.storage.ErrorResponse;
import de.rendavia.mticket.model.storage.Storage;
import de.rendavia.mticket.model.storage.StorageResponse;

import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Collections;

public final class StorageResponseDeserializer implements JsonDeserializer<StorageResponse> {
    @Override
    public StorageResponse deserialize(final JsonElement jsonElement, final Type type, final JsonDeserializationContext context) throws JsonParseException {

        // A non-object root makes getAsJsonObject throw, so arrays and primitives are not accepted
        // here.
        JsonObject jo = jsonElement.getAsJsonObject();
        if (jo.has("storages")) {
            // ok its a regular response
            final Storage[] result = context.deserialize(jo.getAsJsonArray("storages"), Storage[].class);
            // The list is a fixed-size view over the deserialized array, so callers cannot add to
            // it.
            return new StorageResponse(Arrays.asList(result), null);
        } else if (jo.has("errors")) {
            // its an error response
            final ErrorResponse[] result = context.deserialize(jo.getAsJsonArray("errors"), ErrorResponse[].class);
            return new StorageResponse(null, Arrays.asList(result));
        } else {
            // a single storage object
            final Storage storage = context.deserialize(jo, Storage.class);
            // The single storage is wrapped as a one-element list so callers handle it the same
            // way as the "storages" form.
            return new StorageResponse(Collections.singletonList(storage), null);
        }
    }
}
