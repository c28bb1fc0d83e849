/*
 * Runs a checkbox option that turns station geolocation on or off, storing the choice as a boolean
 * preference. update() caches the checked state from that preference AND the coarse location
 * permission, and onAction uses that cached state to pick a direction. Unchecking only stores
 * false. Checking stores true when permission is already there, or on an SDK below M, then warns
 * if no location provider is on. Without permission it shows a permission dialog instead. Each of
 * the two dialogs also reports an error event to the tracker.
 */
package de.rendavia.mticket.options.items;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import de.rendavia.mticket.backend.structure.Backend;
import de.rendavia.mticket.buyticket.product.ProductIntentFactory;
import de.rendavia.mticket.options.BaseOptionFragment;
import de.rendavia.mticket.sharedprefs.MobileShopPrefKey;
import de.rendavia.mticket.sharedprefs.SharedPrefStore;
import de.rendavia.mticket.tracking.TrackerRegistry;
import de.tickeos.mobile.android.R;

public class GeolocationOptionItem extends BaseOptionItem
{
    private static final String TAG = GeolocationOptionItem.class.getSimpleName();

    /**
     * Set only by update(); onAction reads it, so update() must run first, otherwise it stays
     * false and any action takes the enabling path.
     */
    private boolean mChecked;

    @Override
    public void onAction(BaseOptionFragment fragment)
    {
        if (mChecked)
        {
            SharedPrefStore.saveBoolean(getContext(), MobileShopPrefKey.CHECKBOX_STATION_GEOLOCATION, false);
            fragment.refreshListItemGroup(this);
        }
        else
        {
            // Runtime permissions exist only from Android M on; on older versions the check is
            // skipped and the permission counts as granted.
            final boolean hasLocationPermission = Build.VERSION.SDK_INT < Build.VERSION_CODES.M || checkLocationPermsission();
            if (hasLocationPermission)
            {
                SharedPrefStore.saveBoolean(getContext(), MobileShopPrefKey.CHECKBOX_STATION_GEOLOCATION, true);
                fragment.refreshListItemGroup(this);
                // The provider check runs after the preference is saved and the list refreshed, so
                // the setting stays on even if the user dismisses the GPS dialog.
                checkGpsEnabled();
            }
            else
            {
                // Nothing is saved here; the preference is written only from the dialog's Set or
                // Settings button.
                showPermissionDialog();
            }
        }
    }

    @Override
    public boolean isRequiredLicenceActive(Backend backend)
    {
        return backend.hasStationLocator();
    }

    private boolean checkLocationPermsission()
    {
        // Checks only coarse location, the same permission the dialog requests.
        return ContextCompat.checkSelfPermission(getContext(), "android.permission.ACCESS_COARSE_LOCATION") ==
                PackageManager.PERMISSION_GRANTED;
    }


    private void checkGpsEnabled()
    {
        final boolean isProviderEnabled = isProviderEnabled();
        if (!isProviderEnabled)
        {
            showGpsDialog();
        }
    }

    private boolean isProviderEnabled()
    {
        LocationManager locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);

        // Either provider counts, so a device with only network location on does not get the GPS
        // dialog.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }


    private void showPermissionDialog()
    {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Set and Settings both store true before acting, even if permission is later
                // refused; update() still shows the box unchecked until permission exists, because
                // it also checks the permission.
                boolean notCancelled = which != DialogInterface.BUTTON_NEGATIVE;
                if (notCancelled)
                {
                    SharedPrefStore.saveBoolean(getContext(), MobileShopPrefKey.CHECKBOX_STATION_GEOLOCATION, true);
                }

                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        getOptionFragment().requestPermissions(
                                new String[]{Manifest.permission.ACCESS_COARSE_LOCATION});
                        break;
                    case DialogInterface.BUTTON_NEUTRAL:
                        // Opens the app's settings page so the user can grant the permission by
                        // hand.
                        getContext().startActivity(ProductIntentFactory.createAppSettingsIntent(getContext()));
                        break;
                    default:
                        break;
                }
            }
        };

        new AlertDialog.Builder(getContext()).setTitle(R.string.tickeos_title_need_permission_location)
                .setMessage(R.string.tickeos_msg_permission_required_findlocationstation)
                .setNegativeButton(R.string.dialog_cancel, listener)
                .setNeutralButton(R.string.dialog_settings, listener)
                .setPositiveButton(R.string.dialog_set, listener).show();

        // Tracked as soon as the dialog is shown, whichever button is pressed later.
        TrackerRegistry.getTracker().trackErrorEvent("global",
                getContext().getString(R.string.tickeos_msg_permission_required_findlocationstation));
    }

    private void showGpsDialog()
    {
        new AlertDialog.Builder(getContext()).setTitle(R.string.dialog_gps_disabled_title)
                .setMessage(R.string.dialog_gps_disabled_msg)
                .setNegativeButton(R.string.dialog_cancel, null)
                .setPositiveButton(R.string.dialog_settings, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // user pressed settings button > open location settings
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        // Opens the system location source settings; no result is awaited, so the
                        // checkbox is not refreshed by this step.
                        getContext().startActivity(intent);
                    }
                }).show();
        
        TrackerRegistry.getTracker().trackErrorEvent("global",
                getContext().getString(R.string.dialog_gps_disabled_msg));
    }

    @Override
    public void update()
    {
        // Defaults to true, so with permission granted the box shows checked before the user ever
        // touches it.
        boolean settingEnabled = SharedPrefStore.loadBoolean(getContext(), MobileShopPrefKey.CHECKBOX_STATION_GEOLOCATION, true);

        mChecked = settingEnabled && checkLocationPermsission();
    }

    @Override
    public int getCheckboxState()
    {
        // Returns 2 for checked and 1 for unchecked; e.g. preference true but permission denied
        // gives mChecked false and returns 1.
        return mChecked ? 2 : 1;
    }
}
