/*
 * Caching request for the app configuration, fetched from the active backend's static manifest
 * URL. That URL is built from the value getAcceptLanguage returns for the context. getRequest
 * returns a new ConfigRequest on the same context, and both classes parse the body into AppConfig
 * with the same yyyy-MM-dd date pattern. getEndpointName returns a fixed name for this endpoint,
 * and no authentication is required.
 */
package de.rendavia.mticket.request.manifest;

import android.content.Context;

import androidx.annotation.NonNull;

import de.rendavia.gson.GsonBuilder;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.model.messages.AppConfig;
import de.rendavia.mticket.request.BaseHttpRequest;
import de.rendavia.mticket.request.BaseHttpResponse;
import de.rendavia.mticket.request.CachingRequest;
import de.rendavia.mticket.request.SignedPostRequest;

public final class StaticManifestRequest extends CachingRequest {
    @Override
    @NonNull
    protected final String getEndpointName() {
        return "TICKeosStaticManifestRequest";
    }

    public StaticManifestRequest(Context context) {
        // The language value goes into the URL, so the static manifest address varies with the
        // context's language.
        super(context, BackendManager.getActiveBackend().getStaticManifestUrl(BaseHttpRequest.getAcceptLanguage(context)));
    }

    @Override
    public final SignedPostRequest getRequest() {
        return new ConfigRequest(getContext());
    }

    @Override
    protected final Object createResult(BaseHttpResponse baseHttpResponse) {
        // This uses the same date pattern as ConfigRequest.createResult, so both paths read date
        // fields alike.
        return (AppConfig) new GsonBuilder().setDateFormat("yyyy-MM-dd").create().fromJson(baseHttpResponse.getBody(), AppConfig.class);
    }

    @Override
    protected final boolean requiresAuthentication() {
        return false;
    }
}
