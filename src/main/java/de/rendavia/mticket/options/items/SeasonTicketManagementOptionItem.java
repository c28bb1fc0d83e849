/*
 * Option item that opens season ticket management through TickeosActivity's fragment manager. It
 * is gated only by the backend licence.
 */
package de.rendavia.mticket.options.items;

import de.rendavia.mticket.TickeosActivity;
import de.rendavia.mticket.backend.structure.Backend;
import de.rendavia.mticket.fragment.seasonticketmanagement.SeasonTicketManagementFragment;
import de.rendavia.mticket.options.BaseOptionFragment;
import de.rendavia.mticket.session.MobileShopAuthType;

public class SeasonTicketManagementOptionItem extends BaseOptionItem
{
    @Override
    public boolean isVisible(MobileShopAuthType authType)
    {
        // Shown for every auth type, including none.
        return true;
    }

    @Override
    public boolean isRequiredLicenceActive(Backend backend)
    {
        return backend.hasSeasonTicketManagement();
    }

    @Override
    public void onAction(BaseOptionFragment fragment)
    {
        // Any host activity other than TickeosActivity fails here with IllegalStateException
        // instead of a ClassCastException on the cast below.
        if (!(fragment.getLifecycleActivity() instanceof TickeosActivity))
        {
            throw new IllegalStateException("couldn't perform action without TickeosActivity!");
        }

        ((TickeosActivity) fragment.getLifecycleActivity()).getEosFragmentManager().showFragment(
                new SeasonTicketManagementFragment(),
                SeasonTicketManagementFragment.class.getSimpleName());
    }
}
