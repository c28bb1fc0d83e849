/*
 * Posts to the active backend's storable-product URL and deserializes the body into ManifestData
 * with GsonHolder's Gson. Authentication is required only when four conditions hold: the backend
 * requires login, the user and the session are both authenticated, and dynamic content is
 * required. OrderStatusRequest uses the same rule.
 */
package de.rendavia.mticket.request.manifest;

import android.content.Context;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.request.BaseHttpResponse;
import de.rendavia.mticket.request.SignedPostRequest;
import de.rendavia.mticket.session.SessionManager;

public final class OrderHistoryRequest extends SignedPostRequest {
    public OrderHistoryRequest(Context context) {
        super(context, BackendManager.getActiveBackend().getStorableProductUrl());
    }

    @Override
    protected final Object createResult(BaseHttpResponse baseHttpResponse) {
        return GsonHolder.getGson().fromJson(baseHttpResponse.getBody(), ManifestData.class);
    }

    @Override
    protected final boolean requiresAuthentication() {
        return BackendManager.getActiveBackend().requiresLogin() && SessionManager.isUserAuthenticated(getContext()) && SessionManager.isAuthenticated(getContext()) && SessionManager.isDynamicContentRequired(getContext());
    }
}
