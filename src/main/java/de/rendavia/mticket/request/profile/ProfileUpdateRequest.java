/*
 * Sends an authenticated POST of the caller's JsonObject, in its string form, to the active
 * backend's login-credentials-save URL, and parses the reply into an ActionResponse.
 */
package de.rendavia.mticket.request.profile;

import android.content.Context;

import de.rendavia.gson.JsonObject;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.model.response.ActionResponse;
import de.rendavia.mticket.request.BaseHttpResponse;
import de.rendavia.mticket.request.SignedPostRequest;

public final class ProfileUpdateRequest extends SignedPostRequest {
    public ProfileUpdateRequest(Context context, JsonObject jsonObject) {
        // jsonObject must be non-null, because toString is called on it during construction. Any
        // later change to the object is not sent.
        super(context, BackendManager.getActiveBackend().getLoginCredentialsSaveUrl(), jsonObject.toString());
    }

    @Override
    protected final Object createResult(BaseHttpResponse baseHttpResponse) {
        return GsonHolder.getGson().fromJson(baseHttpResponse.getBody(), ActionResponse.class);
    }

    @Override
    protected final boolean requiresAuthentication() {
        return true;
    }
}
