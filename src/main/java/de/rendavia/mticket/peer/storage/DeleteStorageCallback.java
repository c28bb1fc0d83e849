package de.rendavia.mticket.peer.storage;

import de.rendavia.mticket.request.HttpResponseStatus;

/**
 * Told, on the main thread, how many storage entries were deleted, or the backend's error.
 */
public interface DeleteStorageCallback {
    /**
     * Called instead of onError when the deletion succeeded.
     */
    void onDeleted(int count);

    void onError(HttpResponseStatus responseStatus);
}
