/*
 * Posts to the active backend's product URL and reads the response as ManifestData, the same model
 * that OrderHistoryRequest produces. StaticProductRequest returns a new instance of this class
 * from its getRequest.
 */
package de.rendavia.mticket.request.manifest;

import android.content.Context;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.request.BaseHttpResponse;
import de.rendavia.mticket.request.SignedPostRequest;
import de.rendavia.mticket.session.SessionManager;

public final class OrderStatusRequest extends SignedPostRequest {
    public OrderStatusRequest(Context context) {
        super(context, BackendManager.getActiveBackend().getProductUrl());
    }

    @Override
    protected final Object createResult(BaseHttpResponse baseHttpResponse) {
        // baseHttpResponse must be non-null here, because getBody is called on it directly.
        return GsonHolder.getGson().fromJson(baseHttpResponse.getBody(), ManifestData.class);
    }

    @Override
    protected final boolean requiresAuthentication() {
        // The expression short-circuits from left to right, so the three SessionManager checks run
        // only when the backend requires login.
        return BackendManager.getActiveBackend().requiresLogin() && SessionManager.isUserAuthenticated(getContext()) && SessionManager.isAuthenticated(getContext()) && SessionManager.isDynamicContentRequired(getContext());
    }
}
