/*
 * Sends an authenticated POST to the active backend's logout URL, using the superclass constructor
 * without a body argument.
 */
package de.rendavia.mticket.request.heartbeat;

import android.content.Context;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.request.BaseHttpResponse;
import de.rendavia.mticket.request.SignedPostRequest;

public final class HeartbeatRequest extends SignedPostRequest {
    public HeartbeatRequest(Context context) {
        super(context, BackendManager.getActiveBackend().getLogoutUrl());
    }

    @Override
    protected final Object createResult(BaseHttpResponse baseHttpResponse) {
        // Callers get null as the result whatever the response holds, so no data can be read back
        // from this request.
        return null;
    }

    @Override
    protected final boolean migrateCredentials(String username, String password) {
        // Returns false for every username and password pair, so no credential migration is ever
        // reported as done.
        return false;
    }

    @Override
    protected final boolean requiresAuthentication() {
        return true;
    }
}
