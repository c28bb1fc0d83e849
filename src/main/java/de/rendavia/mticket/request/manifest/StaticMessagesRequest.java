/*
 * Caching request for Messages, fetched without authentication from the active backend's static
 * messages URL, which is chosen by the context's language value. getRequest returns a new
 * StaticOptionsRequest, which posts to the non-static messages URL and parses into the same
 * Messages type with GsonHolder's Gson. getEndpointName returns this endpoint's fixed name.
 */
package de.rendavia.mticket.request.manifest;

import android.content.Context;

import androidx.annotation.NonNull;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.model.messages.Messages;
import de.rendavia.mticket.request.BaseHttpRequest;
import de.rendavia.mticket.request.BaseHttpResponse;
import de.rendavia.mticket.request.CachingRequest;
import de.rendavia.mticket.request.SignedPostRequest;

public final class StaticMessagesRequest extends CachingRequest {
    @Override
    @NonNull
    protected final String getEndpointName() {
        return "TICKeosStaticMessagesRequest";
    }

    public StaticMessagesRequest(Context context) {
        super(context, BackendManager.getActiveBackend().getMessagesStaticUrl(BaseHttpRequest.getAcceptLanguage(context)));
    }

    @Override
    public final SignedPostRequest<Messages> getRequest() {
        return new StaticOptionsRequest(getContext());
    }

    @Override
    protected final Object createResult(BaseHttpResponse baseHttpResponse) {
        // baseHttpResponse must be non-null, because getBody is called on it directly.
        return GsonHolder.getGson().fromJson(baseHttpResponse.getBody(), Messages.class);
    }

    @Override
    protected final boolean requiresAuthentication() {
        return false;
    }
}
