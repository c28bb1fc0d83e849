/*
 * Option item that opens the screen for linking an external entitlement, shown only for
 * USER_PASSWORD or AUTHORIZATION sessions when the backend has that licence.
 */
package de.rendavia.mticket.options.items;

import de.rendavia.mticket.TickeosActivity;
import de.rendavia.mticket.backend.structure.Backend;
import de.rendavia.mticket.fragment.linkexternal.LinkExternalEntitlementFragment;
import de.rendavia.mticket.options.BaseOptionFragment;
import de.rendavia.mticket.session.MobileShopAuthType;

public class LinkExternalEntitlementOptionItem extends BaseOptionItem
{
    @Override
    public boolean isVisible(MobileShopAuthType authType)
    {
        return authType == MobileShopAuthType.USER_PASSWORD
                || authType == MobileShopAuthType.AUTHORIZATION;
    }


    @Override
    public boolean isRequiredLicenceActive(Backend backend)
    {
        return backend.hasLinkExternalEntitlement();
    }

    @Override
    public void onAction(BaseOptionFragment fragment)
    {
        // The screen is pushed through TickeosActivity's fragment manager, so any other host
        // activity fails here with IllegalStateException instead of a ClassCastException on the
        // cast below.
        if (!(fragment.getLifecycleActivity() instanceof TickeosActivity))
        {
            throw new IllegalStateException("couldn't perform action without TickeosActivity!");
        }

        ((TickeosActivity) fragment.getLifecycleActivity()).getEosFragmentManager().showFragment(new LinkExternalEntitlementFragment(),
                LinkExternalEntitlementFragment.class.getSimpleName());
    }
}
