package de.rendavia.mticket.common;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Common utilities for dealing with permissions.
 */
public final class PermissionUtils {

    /**
     * On Android 6.0 and later, returns whether
     * {@link android.Manifest.permission#READ_CONTACTS} is requested in the manifest; on older
     * versions, whether it has been granted.
     */
    public static boolean hasContactsPermission(final Context context) {
        // From Android 6.0 only the manifest request is checked, not whether the user granted it
        // at runtime.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return hasPermission(context, Manifest.permission.READ_CONTACTS);
        } else {
            final PackageManager pm = context.getPackageManager();
            int check =
                    pm.checkPermission(Manifest.permission.READ_CONTACTS, context.getPackageName());

            return (check == PackageManager.PERMISSION_GRANTED);
        }
    }

    /**
     * Check if a permission was requested in the manifest.
     *
     * @param context Context providing the package name.
     * @param toCheck The permission to check, e.g. {@value
     * android.Manifest.permission#ACCESS_FINE_LOCATION}
     * @return True when the permission was requested, false when not.
     */
    public static boolean hasPermission(final Context context, final String toCheck) {
        try {
            final PackageManager pm = context.getPackageManager();
            final String pkg = context.getPackageName();
            final PackageInfo info = pm.getPackageInfo(pkg, PackageManager.GET_PERMISSIONS);
            final String[] permissions = info.requestedPermissions;
            if (permissions != null) {
                for (String perm : permissions) {
                    if (toCheck.equals(perm)) {
                        return true;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            LogCat.stackTrace("PermissionUtils", e);
        }

        return false;
    }

}
