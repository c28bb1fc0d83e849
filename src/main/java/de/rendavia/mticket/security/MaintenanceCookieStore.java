package de.rendavia.mticket.security;

import android.content.Context;
import android.util.Pair;

import androidx.annotation.NonNull;

import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.sharedprefs.MobileShopPrefKey;
import de.rendavia.mticket.sharedprefs.SharedPrefStore;

/**
 * This class is a singleton which provides a cookie to be able to pass a maintenance page.
 * A call of init() is needed to load the cookie from storage.
 */
public final class MaintenanceCookieStore {

    /**
     * Lazy singleton without synchronization; concurrent first calls may create two instances.
     */
    private static MaintenanceCookieStore instance;

    private Pair<String, String> cookie;

    private boolean initialized = false;

    private MaintenanceCookieStore() {
        // singleton pattern
    }

    public static MaintenanceCookieStore getInstance() {
        if(instance == null) {
            instance = new MaintenanceCookieStore();
        }
        return instance;
    }

    /**
     * This method is used to restore the maintenance cookie at start-up time
     *
     * @param context the current context
     */
    public final void init(@NonNull final Context context) {
        final String name = SharedPrefStore.loadString(context, MobileShopPrefKey.MAINTENANCE_COOKIE_NAME, "");
        final String value = SharedPrefStore.loadString(context, MobileShopPrefKey.MAINTENANCE_COOKIE_VALUE, "");

        // An empty name or value means no cookie; both must be present.
        if(name.equals("") || value.equals("")) {
            cookie = null;
        }
        else {
            cookie = new Pair<>(name, value);
        }
        // Marks loaded even when no cookie exists, so getCookie then returns null without logging.
        initialized = true;
    }

    /**
     * This method is used to clear the maintenance cookie
     *
     * @param context the current context
     */
    public final void clear(@NonNull final Context context) {
        SharedPrefStore.removeValue(context, MobileShopPrefKey.MAINTENANCE_COOKIE_NAME);
        SharedPrefStore.removeValue(context, MobileShopPrefKey.MAINTENANCE_COOKIE_VALUE);
        // initialized is left unchanged, so after clear getCookie returns null silently only if
        // init ran before.
        cookie = null;
    }

    /**
     * Getter for the maintenance cookie.
     *
     * @return a cookie with its name and value or null if not set
     */
    public final Pair<String, String> getCookie() {
        if (!initialized) {
            // Before init, null is returned just as for an absent cookie; only the log tells them
            // apart.
            LogCat.e("MaintenanceCookieStore", "MaintenanceStore not initialized. Call init(Context) or save(Pair, Context) first.");
            return null;
        }
        return cookie;
    }

}
