/*
 * Sends an unauthenticated POST carrying a single username to the active backend's password-reset
 * URL and parses the reply into a MessageResponse.
 */
package de.rendavia.mticket.request.profile;

import android.content.Context;

import de.rendavia.gson.JsonObject;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.model.response.MessageResponse;
import de.rendavia.mticket.request.BaseHttpResponse;
import de.rendavia.mticket.request.SignedPostRequest;

public final class UserLookupRequest extends SignedPostRequest {
    public UserLookupRequest(Context context, String str) {
        super(context, BackendManager.getActiveBackend().getPasswordResetUrl(), buildUsernameBody(str));
    }

    /**
     * Builds a one-property JSON object: for example, "user1" gives {"username":"user1"}. Gson
     * escapes any quotes or control characters in the value.
     */
    private static String buildUsernameBody(String str) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("username", str);
        return jsonObject.toString();
    }

    @Override
    protected final Object createResult(BaseHttpResponse baseHttpResponse) {
        // baseHttpResponse must be non-null, because getBody is called on it directly.
        return GsonHolder.getGson().fromJson(baseHttpResponse.getBody(), MessageResponse.class);
    }

    @Override
    protected final boolean requiresAuthentication() {
        return false;
    }
}
