package de.rendavia.mticket.peer.storage;

import de.rendavia.mticket.request.HttpResponseStatus;

/**
 * Told, on the main thread, whether storage data was saved locally (and on the backend when
 * signed in). A rejection carries the rejected data, the backend's status (null when the local
 * database rejected it) and a message.
 */
public interface SaveStorageCallback<T> {
    void onSaved();

    /**
     * Check responseStatus for null before using it; a local rejection has none.
     */
    void onRejected(T rejectedData, HttpResponseStatus responseStatus, String exceptionMessage);
}
