package de.rendavia.mticket;

/**
 * Told when a product sync (manifest, products, presets) ends.
 */
public interface TickeosLibraryProductSyncEventListener {

    /**
     * @param errorCode the status code of the failed sync, see HttpResponseStatus.
     */
    void onProductSyncFailed(int errorCode);

    /**
     * The successful end of a sync; failures go to onProductSyncFailed instead.
     */
    void onProductSyncFinished();
}
