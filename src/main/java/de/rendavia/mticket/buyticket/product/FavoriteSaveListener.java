package de.rendavia.mticket.buyticket.product;

/**
 * Callbacks from the favorite save dialog and task; onResult receives SAVED, DUPLICATE or FAILED.
 */
public interface FavoriteSaveListener {

    /**
     * Called when a result of saving the favorite is present.
     */
    void onResult(final Integer saveResult);

    /**
     * Called when the dialog was dismissed.
     */
    void onDismissed();
}
