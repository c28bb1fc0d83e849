/*
 * Keeps the last sync time and the server time offset in static fields shared by the whole
 * process. Creating an instance resets both fields to zero for every caller.
 */
package de.rendavia.mticket.common;

public final class SyncState {
    private static long lastSync = 0;
    private static long serverOffset = 0;

    public SyncState() {
        lastSync = 0L;
        serverOffset = 0L;
    }

    public static long getServerOffset() {
        return serverOffset;
    }

    public static void setServerOffset(long l) {
        serverOffset = l;
    }

    public static long getLastSync() {
        return lastSync;
    }

    public static void setLastSync(long l) {
        lastSync = l;
    }
}
