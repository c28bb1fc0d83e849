package de.rendavia.mticket.reset;

import de.rendavia.mticket.common.SyncState;

/**
 * Resets the state kept in memory for the active backend when another backend is chosen (see
 * BackendChangeTask); the tables and preferences are cleared there.
 */
public final class DataResetter {
    private DataResetter() {
    }

    /**
     * Call on every backend change, or the old backend's sync time and server offset stay in use.
     */
    public static void resetAll() {
        // a new SyncState sets the shared last sync time and server offset back to 0
        new SyncState();
    }
}
