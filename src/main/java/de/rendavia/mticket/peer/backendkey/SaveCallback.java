/*
 * Callback that receives whether a ticket meta save succeeded.
 */
package de.rendavia.mticket.peer.backendkey;

public interface SaveCallback {
    void onSaved(final Boolean success);
}
