/*
 * Serializes a CodeExchangeRequest with the shared Gson instance, sends it as a signed POST to the
 * active backend's connect-authorize URL, and parses the reply body into a ConnectAuthResponse.
 */
package de.rendavia.mticket.request.auth;

import android.content.Context;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.model.auth.CodeExchangeRequest;
import de.rendavia.mticket.model.auth.ConnectAuthResponse;
import de.rendavia.mticket.request.BaseHttpResponse;
import de.rendavia.mticket.request.SignedPostRequest;

/**
 * Request that sends a {@link CodeExchangeRequest} and reads a {@link ConnectAuthResponse}.
 */
public final class DeviceStatusRequest extends SignedPostRequest {

    /**
     * Default constructor.
     *
     * @param context Application context.
     */
    public DeviceStatusRequest(final Context context, final CodeExchangeRequest request) {
        super(context, BackendManager.getActiveBackend().getConnectAuthorizeUrl(), GsonHolder.getGson().toJson(request));
    }

    @Override
    protected final boolean requiresAuthentication() {
        // Returns false, unlike DeviceListRequest, DeviceUpdateRequest and RegisterDeviceRequest,
        // which all return true.
        return false;
    }

    @Override
    protected final Object createResult(final BaseHttpResponse response) {
        return GsonHolder.getGson().fromJson(response.getBody(), ConnectAuthResponse.class);
    }
}
