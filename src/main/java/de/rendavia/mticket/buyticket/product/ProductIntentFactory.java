package de.rendavia.mticket.buyticket.product;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * Intents the screens open when a permission was refused for good.
 */
public final class ProductIntentFactory {

    private ProductIntentFactory() {
    }

    /**
     * The system's settings page of this app, where the user can grant the refused permission.
     */
    public static Intent createAppSettingsIntent(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package URI picks this app's page; the settings action needs it to know which app to
        // show.
        intent.setData(Uri.fromParts("package", context.getPackageName(), null));
        return intent;
    }
}
