/*
 * Clears the maintenance cookie store for the given context and always returns false.
 */
package de.rendavia.mticket.debug;

import android.content.Context;

import de.rendavia.mticket.security.MaintenanceCookieStore;

public final class DebugHelper {

    public static boolean disableDebug(Context context) {
        MaintenanceCookieStore.getInstance().clear(context);

        return false;
    }
}
