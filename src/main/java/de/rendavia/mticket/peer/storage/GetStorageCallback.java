package de.rendavia.mticket.peer.storage;

/**
 * Receives, on the main thread, what was loaded from the local storage tables.
 */
public interface GetStorageCallback<T> {
    /**
     * Runs on the main thread, so it may touch views directly.
     */
    void onLoaded(T data);
}
