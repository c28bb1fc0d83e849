/*
 * Loads the current customer's data with a signed, authenticated GET to the active backend's
 * customer-current URL, and parses the body into CustomerData with the shared Gson.
 */
package de.rendavia.mticket.request.customer;

import android.content.Context;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.model.customer.CustomerData;
import de.rendavia.mticket.request.BaseHttpResponse;
import de.rendavia.mticket.request.SignedRequest;

import java.net.HttpURLConnection;
import java.net.ProtocolException;

public final class CustomerDataRequest extends SignedRequest
{
    public CustomerDataRequest(Context context)
    {
        super(context, BackendManager.getActiveBackend().getCustomerCurrentUrl());
    }

    @Override
    protected final boolean requiresAuthentication()
    {
        return true;
    }

    @Override
    protected final void configureConnection(HttpURLConnection connection)
    {
        try
        {
            // Only the request method is set here. If the method is rejected, the
            // ProtocolException is only logged, and the request goes ahead with whatever method
            // the connection already had.
            connection.setRequestMethod(HttpMethod.GET.value);
        }
        catch (ProtocolException e)
        {
            LogCat.e("CustomerDataRequest", e.getMessage());
        }
    }

    @Override
    protected final Object createResult(BaseHttpResponse httpResponse)
    {
        return GsonHolder.getGson().fromJson(httpResponse.getBody(), CustomerData.class);
    }
}
