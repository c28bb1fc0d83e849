package de.rendavia.mticket.monitor;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.rendavia.mticket.util.DeviceIdHelper;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * This class for managing the sessionId
 */
public final class SessionMonitor {

    /**
     * This single interface for managing this a change of session id
     */
    public interface SessionListener { }

    /**
     * Define a singleton instance.
     */
    private static SessionMonitor instance;

    /**
     * A List of listeners.
     */
    private CopyOnWriteArrayList<SessionListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Define a default ID for session id.
     */
    private String defaultId;

    /**
     * Define a current session id.
     */
    private String currentId;

    /**
     * Define a condition if session id is active.
     */
    private boolean active;


    private SessionMonitor(@NonNull final Context context) {
        // The session id starts as the hashed device id, so getCurrentId is non-null right after
        // construction.
        defaultId = DeviceIdHelper.getHashedDeviceId(context);
        currentId = defaultId;
        active = true;
    }

    /**
     * Access to the Singleton instance, allowing for a lazy initialization of the SessionMonitor instance
     * right when it is needed for the first time.
     *
     * @param context Current context.
     *
     * @return Returns the instance of SessionMonitor.
     */
    @NonNull
    public static SessionMonitor getInstance(@NonNull Context context) {
        // The first call fixes the instance; the context passed on later calls is ignored. The
        // check is unsynchronized, so concurrent first calls can each construct one.
        if (instance == null) {
            instance = new SessionMonitor(context);
        }
        return instance;
    }

    /**
     * Is active session ID?
     *
     * @return Returns true by active session id.
     */
    public final boolean isActive() {
        return active;
    }

    /**
     * Add new session listener.
     *
     * @param listener The session listener to add.
     *
     * @return Return true by adding listener.
     */
    public final boolean addListener(@NonNull final SessionListener listener) {
        // CopyOnWriteArrayList allows adding and removing listeners while another thread iterates
        // them; the same listener added twice is kept twice.
        return listeners.add(listener);
    }

    /**
     * Remove session listener.
     *
     * @param listener session listener to remove.
     *
     * @return Return true by removing listener.
     */
    public final boolean removeListener(@NonNull final SessionListener listener) {
        // Removes only one occurrence and returns false if the listener was not registered.
        return listeners.remove(listener);
    }

    /**
     * Get the current session id.
     *
     * @return Return the current session id.
     */
    @Nullable
    public final String getCurrentId() {
        return currentId;
    }
}
