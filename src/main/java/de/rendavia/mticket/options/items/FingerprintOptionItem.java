/*
 * Checkbox option for fingerprint confirmation. update loads the stored
 * CHECKBOX_FINGERPRINT_CONFIRMATION flag into mChecked, getCheckboxState reports it, and onAction
 * either clears the flag or asks the option fragment to enable fingerprint. Visibility needs an
 * authenticated session and a USER_PASSWORD or AUTHORIZATION auth type.
 */
package de.rendavia.mticket.options.items;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import de.rendavia.mticket.backend.structure.Backend;
import de.rendavia.mticket.options.BaseOptionFragment;
import de.rendavia.mticket.session.MobileShopAuthType;
import de.rendavia.mticket.session.SessionManager;
import de.rendavia.mticket.sharedprefs.MobileShopPrefKey;
import de.rendavia.mticket.sharedprefs.SharedPrefStore;

public class FingerprintOptionItem extends BaseOptionItem
{
    /**
     * Starts false, so the checkbox shows unchecked until update is called; after that it mirrors
     * the preference.
     */
    private boolean mChecked;

    @Override
    public boolean isVisible(final MobileShopAuthType authtype)
    {
        return SessionManager.isAuthenticated(getContext()) &&
               ((authtype == MobileShopAuthType.USER_PASSWORD) || (authtype == MobileShopAuthType.AUTHORIZATION));
    }

    @SuppressLint("MissingPermission")
    @Override
    public boolean isRequiredLicenceActive(final Backend activeBackend)
    {
        // The permission checked depends on the platform: USE_BIOMETRIC from Android P on,
        // USE_FINGERPRINT from M up to P, and no check below M. Each branch also requires
        // hasBiometricConfirmation on the backend.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            {
                if (ContextCompat.checkSelfPermission(getContext(), "android.permission.USE_BIOMETRIC") == PackageManager.PERMISSION_GRANTED &&
                        activeBackend.hasBiometricConfirmation())
                {
                    getContext();
                }
            }
            else if (ContextCompat.checkSelfPermission(getContext(), "android.permission.USE_FINGERPRINT") == PackageManager.PERMISSION_GRANTED &&
                    activeBackend.hasBiometricConfirmation())
            {
                getContext();
            }
        }

        return false;
    }

    @Override
    public void onAction(final BaseOptionFragment optionFragment)
    {
        // Turning the option off writes false and refreshes the group, but mChecked itself changes
        // only on the next update call. Turning it on is left entirely to the fragment.
        if (mChecked)
        {
            final Context context = getContext();
            SharedPrefStore.saveBoolean(context,
                    MobileShopPrefKey.CHECKBOX_FINGERPRINT_CONFIRMATION,
                    false);
            optionFragment.refreshListItemGroup(this);
        }
        else
        {
            optionFragment.enableFingerprint();
        }
    }

    @Override
    public void update()
    {
        final Context context = getContext();
        // A missing preference loads as true, so a user who never toggled the option sees it
        // checked.
        mChecked = SharedPrefStore.loadBoolean(context,
                MobileShopPrefKey.CHECKBOX_FINGERPRINT_CONFIRMATION,
                true);
    }

    /**
     * Never returns CHECK_NONE; the state depends only on the mChecked value from the last update.
     */
    @Override
    public int getCheckboxState()
    {
        return mChecked ? BaseOptionItem.CHECK_CHECKED : BaseOptionItem.CHECK_UNCHECKED;
    }
}
