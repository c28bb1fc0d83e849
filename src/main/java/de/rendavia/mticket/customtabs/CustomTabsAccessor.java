/*
 * Checks whether the device offers a Custom Tabs service and opens URLs in a Custom Tab coloured
 * with the app theme. When no activity can handle the launch, it reports the failure in an error
 * dialog rather than throwing.
 */
package de.rendavia.mticket.customtabs;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsIntent;

import de.rendavia.mticket.ErrorDialog;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.util.ViewUtils;
import de.tickeos.mobile.android.R;

public final class CustomTabsAccessor {

    public static final int NOT_AVAILABLE_MESSAGE = R.string.tickeos_customtabs_not_available;

    /**
     * Returns 0 when the package manager resolves a service for the Custom Tabs action, and 3
     * otherwise.
     */
    public static int getCustomTabsSupport(Context context) {
        Intent serviceIntent = new Intent("android.support.customtabs.action.CustomTabsService");

        ResolveInfo resolveInfo = context.getPackageManager().resolveService(serviceIntent, 0);

        if (resolveInfo != null) {
            return 0;
        }

        return 3;
    }

    public static void openUrl(final Activity activity, Uri url) {
        CustomTabsIntent.Builder intentBuilder = new CustomTabsIntent.Builder();
        // The toolbar takes the colour of the current activity theme's primary colour attribute.
        int primaryColor = ViewUtils.getThemeColor(activity, R.attr.tickeos_primary_color);
        intentBuilder.setToolbarColor(primaryColor);

        boolean success = true;
        try {
            CustomTabsIntent customTabsIntent = intentBuilder.build();
            customTabsIntent.launchUrl(activity, url);
        } catch (ActivityNotFoundException e) {
            LogCat.stackTrace("CustomtabsAccessor", e);
            success = false;
        }

        if (!success) {
            ErrorDialog
                    .createErrorBuilder(activity)
                    .setMessage(R.string.tickeos_customtabs_activity_start_failed)
                    .show();
        }
    }
}
