/*
 * Posts to the active backend's product presets URL without authentication and parses the body
 * into a map from string keys to CartProduct. Parse failures do not reach the caller: a
 * JsonParseException is logged and an empty map is returned instead.
 */
package de.rendavia.mticket.request.manifest;

import android.content.Context;

import de.rendavia.gson.JsonParseException;
import de.rendavia.gson.reflect.TypeToken;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.model.cart.CartProduct;
import de.rendavia.mticket.request.BaseHttpResponse;
import de.rendavia.mticket.request.SignedPostRequest;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public final class AvailabilityRequest extends SignedPostRequest {
    @Override
    protected final Object createResult(BaseHttpResponse baseHttpResponse) {
        return parseAvailabilityMap(baseHttpResponse);
    }

    public AvailabilityRequest(Context context) {
        super(context, BackendManager.getActiveBackend().getProductPresetsUrl());
    }

    private Map<String, CartProduct> parseAvailabilityMap(BaseHttpResponse baseHttpResponse) {
        // The TypeToken keeps the Map<String, CartProduct> generic type, so Gson builds
        // CartProduct values rather than generic maps.
        Type type = new TypeToken<Map<String, CartProduct>>() {
        }.getType();
        Map<String, CartProduct> map;
        try {
            // baseHttpResponse must be non-null, because getBody is called on it directly.
            map = (Map) GsonHolder.getGson().fromJson(baseHttpResponse.getBody(), type);
        } catch (JsonParseException e) {
            LogCat.e("TickeosPostRequest", "createResponseObject:" + e.getClass().getSimpleName() + e.getMessage());
            map = new HashMap<>();
        }
        return map;
    }

    @Override
    protected final boolean requiresAuthentication() {
        return false;
    }
}
