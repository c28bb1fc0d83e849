/*
 * Callbacks that report a message download as successful, unchanged, or failed.
 */
package de.rendavia.mticket;

public interface MessageDownloadListener {
    public void onMessageDownloadSuccessful();
    public void onMessageDownloadNoChanges();
    public void onMessageDownloadFailed();
}
