package de.rendavia.mticket.request.resource;

import android.content.Context;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.model.resource.ResourceList;
import de.rendavia.mticket.request.BaseHttpResponse;
import de.rendavia.mticket.request.SignedPostRequest;

/**
 * Request that has a method to get the list of resource info from the backend.
 */
public final class InfoRequest extends SignedPostRequest {

    /**
     * Default constructor.
     *
     * @param context Application context.
     */
    public InfoRequest(final Context context) {
        // An empty JSON object is sent because the request is a POST and carries no parameters.
        super(context, BackendManager.getActiveBackend().getResourceListUrl(), "{}");
    }

    @Override
    protected final boolean requiresAuthentication() {
        // The info list is fetched without signing, so it can load before any login.
        return false;
    }

    @Override
    protected final Object createResult(final BaseHttpResponse response) {
        return GsonHolder.getGson().fromJson(response.getBody(), ResourceList.class);
    }
}
