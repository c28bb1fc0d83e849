package de.rendavia.mticket.util;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Name and version of the app that hosts the library, from its package information.
 */
public final class AppInfo {
    private AppInfo() {
    }

    /**
     * The version name of the app's package, or null when the package manager does not know it.
     */
    public static String getVersionName(Context context) {
        try {
            // Flags 0 read only the basic package information, which includes versionName.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static String getAppName(Context context) {
        // loadLabel gives a CharSequence; String.valueOf turns it into a String.
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }
}
