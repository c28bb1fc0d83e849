package de.rendavia.mticket.request.storage;

import android.content.Context;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.model.storage.StorageResponse;
import de.rendavia.mticket.request.BaseHttpResponse;
import de.rendavia.mticket.request.SignedRequest;

import java.net.HttpURLConnection;
import java.net.ProtocolException;

/**
 * Request to get all storages with values and version from the MobileShop.
 */
public final class StorageGetRequest extends SignedRequest {

    private static final String TAG = "StorageGetRequest";

    /**
     * Default constructor.
     *
     * @param context application context.
     */
    public StorageGetRequest(final Context context) {
        // A null path selects the storage root, listing all storages.
        super(context, BackendManager.getActiveBackend().getCustomerStoragesUrl(null));
    }

    /**
     * Sets the method to GET. If the method is not accepted by the client implementation {@link HttpURLConnection} a {@link ProtocolException} is thrown.
     * So we don't need to throw the exception here but can catch in this class.
     *
     * @param connection Connection to configure.
     */
    @Override
    protected final void configureConnection(final HttpURLConnection connection) {
        try {
            connection.setRequestMethod(HttpMethod.GET.value);
        } catch (ProtocolException e) {
            // A rejected method is only logged, so the request goes ahead with the connection's
            // default method.
            LogCat.e(TAG, e.getMessage());
        }
    }

    @Override
    protected final boolean requiresAuthentication() {
        return true;
    }

    @Override
    protected final Object createResult(final BaseHttpResponse response) {
        return GsonHolder.getGson().fromJson(response.getBody(), StorageResponse.class);
    }
}
