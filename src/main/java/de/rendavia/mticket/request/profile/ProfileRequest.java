/*
 * Sends an authenticated POST to the active backend's login-credentials-fields URL and parses the
 * response into a LayoutBlockList.
 */
package de.rendavia.mticket.request.profile;

import android.content.Context;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.model.response.LayoutBlockList;
import de.rendavia.mticket.request.BaseHttpResponse;
import de.rendavia.mticket.request.SignedPostRequest;

public final class ProfileRequest extends SignedPostRequest {
    public ProfileRequest(Context context) {
        // The body is always the literal empty JSON object "{}", so the request carries no
        // parameters.
        super(context, BackendManager.getActiveBackend().getLoginCredentialsFieldsUrl(), "{}");
    }

    @Override
    protected final Object createResult(BaseHttpResponse baseHttpResponse) {
        // baseHttpResponse must be non-null, because getBody is called on it directly.
        return GsonHolder.getGson().fromJson(baseHttpResponse.getBody(), LayoutBlockList.class);
    }

    @Override
    protected final boolean requiresAuthentication() {
        return true;
    }
}
