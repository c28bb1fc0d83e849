/*
 * Posts to the active backend's manifest URL and parses the response into an AppConfig, using a
 * freshly built Gson with a year-month-day date pattern.
 */
package de.rendavia.mticket.request.manifest;

import android.content.Context;

import de.rendavia.gson.GsonBuilder;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.model.messages.AppConfig;
import de.rendavia.mticket.request.BaseHttpResponse;
import de.rendavia.mticket.request.SignedPostRequest;
import de.rendavia.mticket.session.SessionManager;

public final class ConfigRequest extends SignedPostRequest {
    public ConfigRequest(Context context) {
        super(context, BackendManager.getActiveBackend().getManifestUrl());
    }

    @Override
    protected final Object createResult(BaseHttpResponse baseHttpResponse) {
        // A dedicated Gson is built here instead of GsonHolder's, so date fields are parsed with
        // the yyyy-MM-dd pattern.
        return (AppConfig) new GsonBuilder().setDateFormat("yyyy-MM-dd").create().fromJson(baseHttpResponse.getBody(), AppConfig.class);
    }

    @Override
    protected final boolean requiresAuthentication() {
        // Returns true only when all four checks pass: the backend requires login, the user is
        // authenticated, the session is authenticated, and dynamic content is required. The checks
        // short-circuit from left to right.
        return BackendManager.getActiveBackend().requiresLogin() && SessionManager.isUserAuthenticated(getContext()) && SessionManager.isAuthenticated(getContext()) && SessionManager.isDynamicContentRequired(getContext());
    }
}
