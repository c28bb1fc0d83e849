package de.rendavia.mticket.common;

/**
 * Told on the main thread when the offset between the server's clock and the device's changes.
 */
public interface ServerTimeListener {
    /**
     * Called on the main thread, so an implementation may touch views directly.
     */
    void onServerTimeChanged(long serverTimeOffset);
}
