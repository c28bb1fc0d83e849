package de.rendavia.mticket;

/**
 * Told when a purchase ends or is broken off.
 */
public interface TickeosLibraryPurchaseEventListener {

    /**
     * success and ticketsChanged are separate flags and are reported independently.
     */
    void onPurchaseFinished(boolean success, boolean ticketsChanged);

    void onPurchaseInterrupted();
}
