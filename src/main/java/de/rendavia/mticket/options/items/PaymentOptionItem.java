/*
 * Option item that opens the payment methods list through TickeosActivity's fragment manager,
 * licensed by the backend's payment manager flag.
 */
package de.rendavia.mticket.options.items;

import de.rendavia.mticket.TickeosActivity;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.backend.structure.Backend;
import de.rendavia.mticket.buyticket.payment.PaymentListFragment;
import de.rendavia.mticket.options.BaseOptionFragment;
import de.rendavia.mticket.session.MobileShopAuthType;

public class PaymentOptionItem extends BaseOptionItem
{

    @Override
    public boolean isVisible(MobileShopAuthType authType)
    {
        // Visible for native auth types, or for any auth type when the active backend has no
        // native login; this reads the globally active backend, not the one given to
        // isRequiredLicenceActive.
        return authType == MobileShopAuthType.USER_PASSWORD ||
                authType == MobileShopAuthType.AUTHORIZATION ||
                !BackendManager.getActiveBackend().hasNativeLogin();
    }

    @Override
    public boolean isRequiredLicenceActive(Backend backend)
    {
        return backend.hasPaymentManager();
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
                new PaymentListFragment(true),
                PaymentListFragment.class.getSimpleName());
    }
}
