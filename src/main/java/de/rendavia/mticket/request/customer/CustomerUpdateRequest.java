/*
 * Saves customer data by posting the string form of the given JsonObject as a signed request to
 * the customer-save URL, and parses the reply into a CustomerResponse.
 */
package de.rendavia.mticket.request.customer;

import android.content.Context;

import de.rendavia.gson.JsonObject;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.model.customer.CustomerResponse;
import de.rendavia.mticket.request.BaseHttpResponse;
import de.rendavia.mticket.request.SignedPostRequest;
import de.rendavia.mticket.session.SessionManager;

public final class CustomerUpdateRequest extends SignedPostRequest
{
    public CustomerUpdateRequest(Context context, JsonObject body)
    {
        super(context, BackendManager.getActiveBackend().getCustomerSaveUrl(), body.toString());
    }

    @Override
    protected final boolean requiresAuthentication()
    {
        // Authentication is attached only for a user-authenticated session; otherwise the save is
        // still sent without it rather than refused here.
        return SessionManager.isUserAuthenticated(getContext());
    }

    @Override
    protected final Object createResult(BaseHttpResponse httpResponse)
    {
        return GsonHolder.getGson().fromJson(httpResponse.getBody(), CustomerResponse.class);
    }
}
