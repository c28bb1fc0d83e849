/*
 * Fetches the customer field layout by posting an empty JSON object to the customer-fields URL. It
 * authenticates only when the session is fully authenticated and records that choice on the parsed
 * AuthenticatedLayout.
 */
package de.rendavia.mticket.request.customer;

import android.content.Context;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.model.customer.AuthenticatedLayout;
import de.rendavia.mticket.request.BaseHttpResponse;
import de.rendavia.mticket.request.SignedPostRequest;
import de.rendavia.mticket.session.SessionManager;

public final class CustomerStatusRequest extends SignedPostRequest
{
    private boolean enabled;

    public CustomerStatusRequest(Context context)
    {
        super(context, BackendManager.getActiveBackend().getCustomerFieldsUrl(), "{}");
    }

    @Override
    protected final boolean requiresAuthentication()
    {
        // The decision is kept in enabled so that createResult can report it. If
        // requiresAuthentication has not run first, enabled stays false.
        enabled = SessionManager.isFullyAuthenticated(getContext());
        return enabled;
    }

    @Override
    protected final Object createResult(BaseHttpResponse httpResponse)
    {
        AuthenticatedLayout response = GsonHolder.getGson().fromJson(httpResponse.getBody(), AuthenticatedLayout.class);
        response.setUsedAuthentication(enabled);
        return response;
    }

}
