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
 * Request to put storages or a single storage item to the MobileShop.
 */
public final class StoragePutRequest extends SignedRequest {

    private static final String TAG = "StoragePutRequest";

    public StoragePutRequest(final Context context, final StoragePutRequestBody requestBody) {
        // Whole storage list, sent to the storage root URL.
        super(context, BackendManager.getActiveBackend().getCustomerStoragesUrl(null));
        setBody(GsonHolder.getGson().toJson(requestBody));
    }

    public StoragePutRequest(final Context context, final StorageItemPutRequestBody requestBody, final String storageVersion, final String storageKey) {
        // A single item goes to the path of the version, "/keys/" and the key, for example
        // "3/keys/foo".
        super(context, BackendManager.getActiveBackend().getCustomerStoragesUrl(storageVersion + "/keys/" + storageKey));
        setBody(GsonHolder.getGson().toJson(requestBody));
    }

    /**
     * Sets the method to PUT. If the method is not accepted by the client implementation {@link HttpURLConnection} a {@link ProtocolException} is thrown.
     * So we don't need to throw the exception here but can catch in this class.
     *
     * @param connection Connection to configure.
     */
    @Override
    protected final void configureConnection(final HttpURLConnection connection) {
        try {
            connection.setRequestMethod(HttpMethod.PUT.value);
            connection.setDoOutput(true);
        } catch (ProtocolException e) {
            // A rejected PUT is only logged and the request is not aborted.
            LogCat.e(TAG, e.getMessage());
        }
    }

    private void setBody(final String body) {
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        // The length uses the platform default charset while UTF-8 is declared; for non-ASCII text
        // these can differ.
        connection.setRequestProperty("Content-Length", String.valueOf(body.getBytes().length));
        // The headers are set before the body is stored, so both describe the same string.
        this.requestBody = body;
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
