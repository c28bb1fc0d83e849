/*
 * Option entry that opens CustomerLoginCredentialsFragment on top of the option screen. It is
 * visible only for the USER_PASSWORD and AUTHORIZATION auth types. Its licence check passes only
 * when the active backend has login data.
 */
package de.rendavia.mticket.options.items;

import android.app.Activity;

import de.rendavia.mticket.TickeosActivity;
import de.rendavia.mticket.backend.structure.Backend;
import de.rendavia.mticket.fragment.password.CustomerLoginCredentialsFragment;
import de.rendavia.mticket.options.BaseOptionFragment;
import de.rendavia.mticket.session.MobileShopAuthType;

public class CredentialsChangeOptionItem extends BaseOptionItem
{
    public static final int REQUEST_CODE_INFO_CHILD = 2;

    @Override
    public boolean isVisible(final MobileShopAuthType authtype)
    {
        return ((authtype == MobileShopAuthType.USER_PASSWORD) || (authtype == MobileShopAuthType.AUTHORIZATION));
    }

    @Override
    public boolean isRequiredLicenceActive(final Backend activeBackend)
    {
        return activeBackend.hasLoginData();
    }

    @Override
    public void onAction(final BaseOptionFragment optionFragment)
    {
        // Opening needs a TickeosActivity for its fragment manager; any other activity, or none,
        // raises IllegalStateException.
        final Activity activity = optionFragment.getLifecycleActivity();
        if (activity instanceof TickeosActivity)
        {
            final CustomerLoginCredentialsFragment fragment = new CustomerLoginCredentialsFragment();
            // The option fragment becomes the target, so results come back to it under request
            // code 2.
            fragment.setTargetFragment(optionFragment, REQUEST_CODE_INFO_CHILD);
            ((TickeosActivity) activity).getEosFragmentManager()
                    .addFragment(fragment, null, true, "CustomerLoginCredentialsFragment");
        }
        else
        {
            throw new IllegalStateException("couldn't perform Action without TickeosActivity");
        }
    }
}
