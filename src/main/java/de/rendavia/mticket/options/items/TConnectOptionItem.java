/*
 * Option item that opens the connect client list for native-login sessions when the backend has
 * the connect licence.
 */
package de.rendavia.mticket.options.items;

import de.rendavia.mticket.TickeosActivity;
import de.rendavia.mticket.backend.structure.Backend;
import de.rendavia.mticket.fragment.tconnect.TConnectClientListFragment;
import de.rendavia.mticket.options.BaseOptionFragment;
import de.rendavia.mticket.session.MobileShopAuthType;

public class TConnectOptionItem extends BaseOptionItem
{

    @Override
    public boolean isVisible(MobileShopAuthType authType)
    {
        // Only USER_PASSWORD and AUTHORIZATION sessions see the item.
        return authType == MobileShopAuthType.USER_PASSWORD || authType == MobileShopAuthType.AUTHORIZATION;
    }

    @Override
    public boolean isRequiredLicenceActive(Backend backend)
    {
        return backend.hasConnect();
    }

    @Override
    public void onAction(BaseOptionFragment fragment)
    {
        // Unlike the other items, the fragment is shown with a null tag; any host activity other
        // than TickeosActivity throws IllegalStateException.
        if (fragment.getLifecycleActivity() instanceof TickeosActivity)
        {
            ((TickeosActivity) fragment.getLifecycleActivity()).getEosFragmentManager().showFragment(new TConnectClientListFragment(),
                    null);
        }
        else
        {
            throw new IllegalStateException("couldn't perform action without TickeosActivity");
        }
    }
}
