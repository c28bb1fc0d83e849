/*
 * Posts a caller-built JsonObject, in its string form, to the active backend's connect-revoke URL
 * with authentication required, and reads the reply body as an ErrorResponse through the shared
 * Gson instance.
 */
package de.rendavia.mticket.request.auth;

import android.content.Context;

import androidx.annotation.NonNull;

import de.rendavia.gson.JsonObject;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.model.auth.ErrorResponse;
import de.rendavia.mticket.request.BaseHttpResponse;
import de.rendavia.mticket.request.SignedPostRequest;

/**
 * Request that sends a JSON body to the device update URL.
 */
public final class DeviceUpdateRequest extends SignedPostRequest {

    /**
     * jsonBody must not be null, because its toString is called here to form the body.
     */
    public DeviceUpdateRequest(final Context context, @NonNull final JsonObject jsonBody) {
        super(context, BackendManager.getActiveBackend().getConnectRevokeUrl(), jsonBody.toString());
    }

    @Override
    protected final boolean requiresAuthentication() {
        return true;
    }

    @Override
    protected final Object createResult(final BaseHttpResponse response) {
        return GsonHolder.getGson().fromJson(response.getBody(), ErrorResponse.class);
    }
}
