/*
 * Option entry that opens CustomerDataFragment. It is visible for the USER_PASSWORD and
 * AUTHORIZATION auth types and gated by the backend's customer-data flag. It uses request code 1
 * for the result sent back to the option fragment.
 */
package de.rendavia.mticket.options.items;

import android.app.Activity;

import de.rendavia.mticket.TickeosActivity;
import de.rendavia.mticket.backend.structure.Backend;
import de.rendavia.mticket.fragment.customerdata.CustomerDataFragment;
import de.rendavia.mticket.options.BaseOptionFragment;
import de.rendavia.mticket.session.MobileShopAuthType;

public class CustomerDataOptionItem extends BaseOptionItem
{
    public static final int REQUEST_CODE_INFO_CHILD = 1;

    @Override
    public boolean isVisible(final MobileShopAuthType authtype)
    {
        return ((authtype == MobileShopAuthType.USER_PASSWORD) || (authtype == MobileShopAuthType.AUTHORIZATION));
    }

    @Override
    public boolean isRequiredLicenceActive(final Backend activeBackend)
    {
        return activeBackend.hasCustomerData();
    }

    @Override
    public void onAction(final BaseOptionFragment fragment)
    {
        // As with the other customer items, anything but a TickeosActivity throws
        // IllegalStateException.
        final Activity activity = fragment.getLifecycleActivity();
        if (activity instanceof TickeosActivity)
        {
            final CustomerDataFragment customerFragment = new CustomerDataFragment();
            // Opened with openFragment, whereas the credit and credential items use addFragment.
            customerFragment.setTargetFragment(fragment, REQUEST_CODE_INFO_CHILD);
            ((TickeosActivity) activity).getEosFragmentManager()
                    .openFragment(customerFragment, "CustomerDataFragment");
        }
        else
        {
            throw new IllegalStateException("couldn't perform Action without TickeosActivity");
        }
    }
}
