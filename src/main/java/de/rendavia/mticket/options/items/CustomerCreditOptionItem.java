/*
 * Option entry that opens CustomerCreditFragment from the option screen. Unlike the credential and
 * customer-data items, it ignores the auth type and is visible whenever the session reports an
 * authenticated user. Its licence check follows the backend's credit flag.
 */
package de.rendavia.mticket.options.items;

import android.app.Activity;

import de.rendavia.mticket.TickeosActivity;
import de.rendavia.mticket.backend.structure.Backend;
import de.rendavia.mticket.fragment.customercredit.CustomerCreditFragment;
import de.rendavia.mticket.options.BaseOptionFragment;
import de.rendavia.mticket.session.MobileShopAuthType;
import de.rendavia.mticket.session.SessionManager;

public class CustomerCreditOptionItem extends BaseOptionItem
{
    public static final int REQUEST_CODE_INFO_CHILD = 2;

    @Override
    public boolean isVisible(final MobileShopAuthType authtype)
    {
        // setContext must be called before this, since the session lookup uses the item's context.
        return SessionManager.isUserAuthenticated(getContext());
    }

    @Override
    public boolean isRequiredLicenceActive(final Backend activeBackend)
    {
        return activeBackend.hasCredit();
    }

    @Override
    public void onAction(final BaseOptionFragment fragment)
    {
        // A null activity, or one that is not a TickeosActivity, throws IllegalStateException
        // instead of opening the screen.
        final Activity activity = fragment.getLifecycleActivity();
        if (activity instanceof TickeosActivity)
        {
            final CustomerCreditFragment creditFragment = new CustomerCreditFragment();
            // The target fragment and request code 2 route the result back to the option fragment.
            creditFragment.setTargetFragment(fragment, REQUEST_CODE_INFO_CHILD);
            ((TickeosActivity) activity).getEosFragmentManager()
                    .addFragment(creditFragment, null, true, "CustomerCreditFragment");
        }
        else
        {
            throw new IllegalStateException("couldn't perform Action without TickeosActivity");
        }
    }
}
