/*
 * Caching request for product data, fetched without authentication from the active backend's
 * static product URL, which is chosen by the context's language value. getRequest returns a new
 * OrderStatusRequest, and both classes parse the body into ManifestData with GsonHolder's Gson, so
 * either path produces the same model. getEndpointName returns a fixed endpoint name.
 */
package de.rendavia.mticket.request.manifest;

import android.content.Context;

import androidx.annotation.NonNull;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.request.BaseHttpRequest;
import de.rendavia.mticket.request.BaseHttpResponse;
import de.rendavia.mticket.request.CachingRequest;
import de.rendavia.mticket.request.SignedPostRequest;

public final class StaticProductRequest extends CachingRequest {
    @Override
    @NonNull
    protected final String getEndpointName() {
        return "TICKeosStaticProductRequest";
    }

    public StaticProductRequest(Context context) {
        super(context, BackendManager.getActiveBackend().getStaticProductUrl(BaseHttpRequest.getAcceptLanguage(context)));
    }

    @Override
    public final SignedPostRequest getRequest() {
        return new OrderStatusRequest(getContext());
    }

    @Override
    protected final Object createResult(BaseHttpResponse baseHttpResponse) {
        return GsonHolder.getGson().fromJson(baseHttpResponse.getBody(), ManifestData.class);
    }

    @Override
    protected final boolean requiresAuthentication() {
        return false;
    }
}
