package de.rendavia.mticket.ticket;

/**
 * Callback of a ticket meta download onto this device.
 */
public interface DownloadCallback {

    /**
     * Called before the request is sent.
     */
    void onStarted();

    /**
     * @param message the server's message on success, else null.
     * @param error   the error text on failure, else null.
     */
    void onResult(String message, String error);
}
