/*
 * Fetches the external entitlement field layout with a signed, authenticated POST of an empty JSON
 * object to the active backend's external-entitlement-fields URL, and parses the response body
 * into a Layout2 with the shared Gson.
 */
package de.rendavia.mticket.request.config;

import android.content.Context;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.model.response2.Layout2;
import de.rendavia.mticket.request.BaseHttpResponse;
import de.rendavia.mticket.request.SignedPostRequest;

public final class ConfigRequest extends SignedPostRequest
{
    public ConfigRequest(Context context)
    {
        super(context, BackendManager.getActiveBackend().getExternalEntitlementFieldsUrl(), "{}");
    }

    @Override
    protected final Object createResult(BaseHttpResponse result)
    {
        return GsonHolder.getGson().fromJson(result.getBody(), Layout2.class);
    }

    @Override
    protected final boolean requiresAuthentication()
    {
        return true;
    }
}
