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
 * Request to delete a specific key of a storage.
 */
public final class StorageDeleteRequest extends SignedRequest {

    private static final String TAG = "StorageDeleteRequest";

    /**
     * Default constructor.
     *
     * @param context        application context.
     * @param storageVersion version of the storage.
     * @param storageKey     key to delete.
     */
    public StorageDeleteRequest(final Context context, final String storageVersion, final String storageKey) {
        // The path is the storage version followed by "/values/" and the key, for example
        // "3/values/foo".
        super(context, BackendManager.getActiveBackend().getCustomerStoragesUrl(storageVersion + "/values/" + storageKey));
        // A form content type is set although no body is sent.
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
    }

    /**
     * Sets the method to DELETE. If the method is not accepted by the client implementation {@link HttpURLConnection} a {@link ProtocolException} is thrown.
     * So we don't need to throw the exception here but can catch in this class.
     *
     * @param connection Connection to configure.
     */
    @Override
    protected final void configureConnection(final HttpURLConnection connection) {
        try {
            connection.setRequestMethod(HttpMethod.DELETE.value);
        } catch (ProtocolException e) {
            // An unsupported method is only logged, and the connection then keeps its previous
            // method.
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
