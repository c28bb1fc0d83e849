/*
 * Serializes a ClientRequest with the shared Gson instance, posts it signed to the active
 * backend's create-access-token URL, and maps the reply body onto a ClientAuthResponse.
 */
package de.rendavia.mticket.request.auth;

import android.content.Context;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.model.auth.ClientAuthResponse;
import de.rendavia.mticket.model.auth.ClientRequest;
import de.rendavia.mticket.request.BaseHttpResponse;
import de.rendavia.mticket.request.SignedPostRequest;

/**
 * Request that sends a {@link ClientRequest} and reads a {@link ClientAuthResponse}.
 */
public final class RegisterDeviceRequest extends SignedPostRequest {

    /**
     * Default constructor.
     *
     * @param context application context.
     */
    public RegisterDeviceRequest(final Context context, final ClientRequest requests) {
        // Both the active backend's URL and the JSON body are fixed when the request is
        // constructed.
        super(context, BackendManager.getActiveBackend().getCreateAccessTokenUrl(), GsonHolder.getGson().toJson(requests));
    }

    @Override
    protected final boolean requiresAuthentication() {
        // Returns true, the same answer as DeviceListRequest and DeviceUpdateRequest and the
        // opposite of DeviceStatusRequest.
        return true;
    }

    @Override
    protected final Object createResult(final BaseHttpResponse response) {

        response.getStatus().getStatusCode();

        return GsonHolder.getGson().fromJson(response.getBody(), ClientAuthResponse.class);
    }
}
