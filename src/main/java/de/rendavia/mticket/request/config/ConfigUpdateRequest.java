/*
 * Submits entitlement data by posting the string form of the given JsonObject as a signed,
 * authenticated request to the active backend's external-entitlement URL.
 */
package de.rendavia.mticket.request.config;

import android.content.Context;

import de.rendavia.gson.JsonObject;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.model.response2.ErrorList;
import de.rendavia.mticket.request.BaseHttpResponse;
import de.rendavia.mticket.request.SignedPostRequest;

public final class ConfigUpdateRequest extends SignedPostRequest
{

    public ConfigUpdateRequest(Context context, JsonObject data)
    {
        super(context, BackendManager.getActiveBackend().getExternalEntitlementUrl(), data.toString());
    }

    @Override
    protected final boolean requiresAuthentication()
    {
        return true;
    }

    @Override
    protected final Object createResult(BaseHttpResponse result)
    {
        // The reply body is parsed only as an ErrorList, which is the sole result callers get back
        // from an update.
        return GsonHolder.getGson().fromJson(result.getBody(), ErrorList.class);
    }

}
