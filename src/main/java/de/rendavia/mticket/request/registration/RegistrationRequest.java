/*
 * Sends an unauthenticated POST of a LoginRequest, serialized with GsonHolder's Gson, to the
 * active backend's login URL, and parses the reply into a LoginResponse. The constructor is
 * private, so instances come only from the static create method.
 */
package de.rendavia.mticket.request.registration;

import android.content.Context;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.model.login.LoginRequest;
import de.rendavia.mticket.model.login.LoginResponse;
import de.rendavia.mticket.request.BaseHttpResponse;
import de.rendavia.mticket.request.SignedPostRequest;

import java.net.URL;

public final class RegistrationRequest extends SignedPostRequest {
    private RegistrationRequest(Context context, URL url, LoginRequest loginRequest) {
        super(context, url, GsonHolder.getGson().toJson(loginRequest));
        // This runs after super, so the device identifier is added to a fully constructed request.
        addDeviceIdentifier();
    }

    public static RegistrationRequest create(Context context, LoginRequest loginRequest) {
        // create resolves the login URL from the backend that is active at call time.
        return new RegistrationRequest(context, BackendManager.getActiveBackend().getLoginUrl(), loginRequest);
    }

    @Override
    protected final Object createResult(BaseHttpResponse baseHttpResponse) {
        return GsonHolder.getGson().fromJson(baseHttpResponse.getBody(), LoginResponse.class);
    }

    @Override
    protected final boolean requiresAuthentication() {
        return false;
    }
}
