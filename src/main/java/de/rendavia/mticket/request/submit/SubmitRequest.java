/*
 * Asks the backend to send an email confirmation by posting the Username as JSON to the
 * email-confirmation-send URL, without authentication.
 */
package de.rendavia.mticket.request.submit;

import android.content.Context;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.model.user.Username;
import de.rendavia.mticket.request.BaseHttpResponse;
import de.rendavia.mticket.request.SignedPostRequest;

public final class SubmitRequest extends SignedPostRequest
{

    public SubmitRequest(Context context, Username userNameObj)
    {
        super(context, BackendManager.getActiveBackend().getEmailConfirmationSendUrl(), GsonHolder.getGson().toJson(userNameObj));
    }

    @Override
    protected final boolean requiresAuthentication()
    {
        return false;
    }

    @Override
    protected final Object createResult(BaseHttpResponse result)
    {
        // No result is parsed; the response body is ignored and callers always receive null.
        return null;
    }
}
