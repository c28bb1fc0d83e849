package de.rendavia.mticket.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.backend.structure.Backend;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.peer.backendkey.TicketTable;
import de.rendavia.mticket.peer.product.ProductTable;
import de.rendavia.mticket.session.SessionManager;
import de.rendavia.mticket.sharedprefs.MobileShopPrefKey;
import de.rendavia.mticket.sharedprefs.SharedPrefStore;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.CopyOnWriteArraySet;

public final class ServerTime {

    /**
     * A null value means initServerTimeOffset has not run yet. The deprecated offset methods throw
     * until it has.
     */
    private static Long serverTimeOffset;

    private static CopyOnWriteArraySet<ServerTimeListener> listeners = new CopyOnWriteArraySet<>();

    private static SyncState clock = new SyncState();

    /**
     * Set's the server clocks state.
     * @param serverTime the server's time
     * @param lastSync the device's time
     */
    public static void setClockState(final long serverTime, final long lastSync) {
        clock.setServerOffset(serverTime);
        clock.setLastSync(lastSync);
    }

    /**
     * Gets the current time corresponding to the server's clock.
     *
     * @return time in milliseconds.
     */
    public static long currentServerTimeMillis() {
        // A server offset of 0 means no server time is known, so the device wall clock is used
        // instead.
        if (clock.getServerOffset() == 0L) {
            return System.currentTimeMillis();
        }

        // elapsedRealtime is used because it is not affected by changes to the device clock.
        // lastSync must come from the same clock, or the elapsed time is meaningless.
        long elapsed = SystemClock.elapsedRealtime() - clock.getLastSync();
        return clock.getServerOffset() + elapsed;
    }

    /**
     * Gets the {@link Calendar} instance used to represent the backend system's local time.
     *
     * @return A {@link Calendar}
     */
    public static Calendar getServerCalendar() {
        final Calendar calendar = Calendar
                .getInstance(BackendManager.getActiveBackend().getTimeZone());
        calendar.setTimeInMillis(currentServerTimeMillis());
        return calendar;
    }

    /**
     * Gets the time, synchronized with the backend system, at the current point in time.
     * @return Time in milliseconds since January 1, 1970.
     */
    @Deprecated
    public static long getServerTimeMillis() {
        // This adds serverTimeOffset on top of the clock-based server time; getServerDate does the
        // same.
        return currentServerTimeMillis() + getServerTimeOffset();
    }

    /**
     * Get the current time, synchronized with the backend system.
     *
     * @return A {@link Date} object representing the time.
     */
    public static Date getServerDate() {
        return new Date(currentServerTimeMillis() + getServerTimeOffset());
    }

    /**
     * Initialize the {@link #serverTimeOffset} from saved preferences.
     *
     * @param context The current context.
     */
    public static void initServerTimeOffset(final Context context) {
        // Runs only once per process; later calls keep the values already in memory.
        if (serverTimeOffset == null) {

            serverTimeOffset = SharedPrefStore.loadLong(context,
                    MobileShopPrefKey.SERVER_TIME_OFFSET, 0L);

            clock.setLastSync(SharedPrefStore.loadLong(context,
                    MobileShopPrefKey.SERVER_TIME_ELAPSED_SYSTEM, 0L));

            // With nothing stored, the current wall-clock time becomes the server time, paired
            // with a last sync that defaults to 0.
            clock.setServerOffset(SharedPrefStore.loadLong(context,
                    MobileShopPrefKey.SERVER_TIME, System.currentTimeMillis()));
        }
    }

    /**
     * Gets the difference between local system time and the TicketEOS backend system.
     *
     * @return The difference between times in milliseconds
     * @throws IllegalStateException If the server time offset field {@link #serverTimeOffset} has
     *                               not yet been initialized.
     */
    @Deprecated
    public static long getServerTimeOffset() {
        if (serverTimeOffset == null) {
            throw new IllegalStateException("Call initServerTimeOffset first");
        }
        return serverTimeOffset;
    }

    /**
     * Sets the {@link #serverTimeOffset} field to the given value, and saves it to preferences.
     *
     * @param context    The current {@link Context}.
     * @param timeOffset The time offset to be set.
     */
    public static void setServerTimeOffset(final Context context,
                                           final long timeOffset) {
        // This throws if initServerTimeOffset has not run, and the offset is not changed in that
        // case.
        final long previousTimeOffset = getServerTimeOffset();
        serverTimeOffset = timeOffset;

        SharedPrefStore.saveLong(context,
                MobileShopPrefKey.SERVER_TIME_OFFSET,
                timeOffset);
        // The stored clock state is saved together with the offset, so the next
        // initServerTimeOffset can restore all of them.
        SharedPrefStore.saveLong(context,
                MobileShopPrefKey.SERVER_TIME,
                clock.getServerOffset());
        SharedPrefStore.saveLong(context,
                MobileShopPrefKey.SERVER_TIME_ELAPSED_SYSTEM,
                clock.getLastSync());

        long delta = Math.abs(timeOffset - previousTimeOffset);

        // Listeners are told only when the offset moves by at least 10 minutes (600000 ms).
        if (delta >= 10 * 60 * 1000L) {
            // Listeners are called on the main thread. They read serverTimeOffset when the post
            // runs, so a later change may already be visible.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    for (ServerTimeListener listener : listeners) {
                        listener.onServerTimeChanged(serverTimeOffset);
                    }
                }
            });
        }
    }

    public static boolean addListener(final ServerTimeListener servertimeListener) {
        return listeners.add(servertimeListener);
    }

    public static boolean removeListener(final ServerTimeListener serverTimeListener) {
        return listeners.remove(serverTimeListener);
    }

    /**
     * Check for whether a manifest synchronization is needed.
     *
     * @param context The current {@link Context}.
     * @return {@code true} if a manifest synchronization should be done, {@code false} otherwise.
     */
    public static boolean needsManifestSync(Context context) {
        return (lastManifestSync(context) < 0);
    }

    /**
     * Gets the time of the last manifest synchronization.
     *
     * @param context The current {@link Context}.
     * @return the time of the last manifest synchronization.
     */
    public static long lastManifestSync(final Context context) {
        return SharedPrefStore.loadLong(context, MobileShopPrefKey.LAST_MANIFEST_SYNC, -1L);
    }

    /**
     * Gets the type of the last anonymous login.
     *
     * @param context The current {@link Context}.
     * @return The type of the last anonymous login, or "none" if none is saved.
     */
    public static String getAnonymousType(final Context context) {
        return SharedPrefStore.loadString(context, MobileShopPrefKey.ANONYMOUS_TYPE, "none");
    }

    /**
     * Check if a ticket synchronization is needed.
     *
     * @param context The current {@link Context}.
     * @return {@code true} if a ticket synchronization should be done, {@code false} otherwise.
     */
    public static boolean needsTicketSync(final Context context) {
        return (lastTicketSync(context) < 0);
    }

    /**
     * Gets the time of the last ticket synchronization.
     *
     * @param context The current {@link Context}.
     * @return the time of the last ticket synchronization.
     */
    public static long lastTicketSync(final Context context) {
        return SharedPrefStore.loadLong(context, MobileShopPrefKey.LAST_TICKET_SYNC, -1L);
    }

    /**
     * Updates the current language.
     *
     * @param context  The current {@link Context}.
     * @param language The current language {@link String}.
     */
    public static void updateLanguage(final Context context,
                                      final String language) {
        // The session is treated as lost when a user is signed in but
        // SessionManager.isAuthenticated is false.
        final boolean sessionWillBeLost =
                SessionManager.isUserAuthenticated(context)
                        && (!SessionManager.isAuthenticated(context));

        // Check language
        final String prefLanguage =
                SharedPrefStore.loadString(context, MobileShopPrefKey.CUSTOMER_LANGUAGE, "");
        boolean languageChanged = !prefLanguage.equals(language);

        if (languageChanged) {
            SharedPrefStore.saveString(context, MobileShopPrefKey.CUSTOMER_LANGUAGE, language);
            final String savedVersion =
                    SharedPrefStore.loadString(context, MobileShopPrefKey.TICKEOS_VERSION, null);
            boolean versionSaved = false;
            if (null != savedVersion) {
                final String[] savedVer = savedVersion.split("\\.");
                // The saved version is compared with 3.7 part by part. For example, "3.6.2" stops
                // at index 1, where 6 < 7, so the saved version is older.
                final String[] currentVer = "3.7".split("\\.");
                // traverse version arrays until the values differ
                int i = 0;
                while ((i < savedVer.length)
                        && (i < currentVer.length)
                        && savedVer[i].equals(currentVer[i])) {
                    i++;
                }
                final Integer sign;
                if ((i < savedVer.length) && (i < currentVer.length)) {
                    // A part that is not a number makes Integer.valueOf throw
                    // NumberFormatException.
                    sign = Integer.signum(Integer.valueOf(savedVer[i])
                            .compareTo(Integer.valueOf(currentVer[i])));
                } else {
                    // compare length if all values of the shortest are equal to the largest
                    sign = Integer.signum(savedVer.length - currentVer.length);
                }
                versionSaved = sign >= 0;
            }
            // below version 3.7 (or without a saved version) only a switch to "de" from a value
            // other than "Deutsch" counts as a change
            languageChanged = versionSaved
                    || ("de".equalsIgnoreCase(language)
                    && !"Deutsch".equalsIgnoreCase(prefLanguage));
        }

        final String currentInstance = BackendManager.getActiveBackend().getHost();
        final String prefInstance =
                SharedPrefStore.loadString(context, MobileShopPrefKey.TICKEOS_INSTANCE, "");
        boolean instanceChanged = !prefInstance.equals(currentInstance);
        if (instanceChanged) {
            SharedPrefStore.saveString(context,
                    MobileShopPrefKey.TICKEOS_INSTANCE, currentInstance);
        }

        String savedVersion =
                SharedPrefStore.loadString(context, MobileShopPrefKey.TICKEOS_VERSION, null);
        BackendManager.getActiveBackend();
        final String currentVersion = Backend.getApiVersion();
        // The stored version is updated only after the language check above has read the old saved
        // value.
        if ((savedVersion == null) || (!savedVersion.equals(currentVersion))) {
            SharedPrefStore.saveString(context,
                    MobileShopPrefKey.TICKEOS_VERSION, currentVersion);
        }

        // A logout takes priority, so tickets are not cleared here when the instance or session
        // also changed. The manifest is still reset below.
        if (instanceChanged || sessionWillBeLost) {
            SessionManager.sendLogoutRequest(context);
        } else if (languageChanged) {
            resetTickets(context);
        }
        if (languageChanged || instanceChanged) {
            resetManifest(context);
        }
    }

    /**
     * Deletes all tickets.
     *
     * @param context The current {@link Context}.
     */
    public static void resetTickets(final Context context) {
        new TicketTable(DatabaseProvider.getInstance(context)).clear();
        SharedPrefStore.removeValue(context, MobileShopPrefKey.LAST_TICKET_SYNC);
    }

    /**
     * Deletes the current manifest.
     *
     * @param context The current {@link Context}.
     */
    public static void resetManifest(final Context context) {
        new ProductTable(DatabaseProvider.getInstance(context)).clear();
        SharedPrefStore.removeValue(context, MobileShopPrefKey.LAST_MANIFEST_SYNC);
    }

}
