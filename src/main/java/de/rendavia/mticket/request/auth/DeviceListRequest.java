/*
 * Builds a signed POST to the active backend's connect-list URL with an empty JSON object as body,
 * and turns the reply body into a LayoutResponse through the shared Gson instance.
 */
package de.rendavia.mticket.request.auth;

import android.content.Context;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.model.auth.LayoutResponse;
import de.rendavia.mticket.request.BaseHttpResponse;
import de.rendavia.mticket.request.SignedPostRequest;

/**
 * Request that reads the layout from the backend.
 */
public final class DeviceListRequest extends SignedPostRequest {

    /**
     * Default constructor.
     *
     * @param context Application context.
     */
    public DeviceListRequest(final Context context) {
        // The active backend is read here, at construction, so the URL is fixed for the life of
        // the request.
        super(context, BackendManager.getActiveBackend().getConnectListUrl(), "{}");
    }

    @Override
    protected final boolean requiresAuthentication() {
        return true;
    }

    @Override
    protected final Object createResult(final BaseHttpResponse response) {
        return GsonHolder.getGson().fromJson(response.getBody(), LayoutResponse.class);
    }
}
