/*
 * Sends an unauthenticated POST to the active backend's messages URL, without a body argument, and
 * parses the response into Messages. StaticMessagesRequest returns a new instance of this class
 * from getRequest, so both yield the same type.
 */
package de.rendavia.mticket.request.manifest;

import android.content.Context;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.model.messages.Messages;
import de.rendavia.mticket.request.BaseHttpResponse;
import de.rendavia.mticket.request.SignedPostRequest;

public final class StaticOptionsRequest extends SignedPostRequest {
    public StaticOptionsRequest(Context context) {
        super(context, BackendManager.getActiveBackend().getMessagesUrl());
    }

    @Override
    protected final Object createResult(BaseHttpResponse baseHttpResponse) {
        return GsonHolder.getGson().fromJson(baseHttpResponse.getBody(), Messages.class);
    }

    @Override
    protected final boolean requiresAuthentication() {
        return false;
    }
}
