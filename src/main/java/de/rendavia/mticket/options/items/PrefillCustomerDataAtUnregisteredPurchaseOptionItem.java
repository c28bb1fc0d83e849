/*
 * Checkbox option for guests that turns on prefilling of customer data at unregistered purchase.
 * update() caches the stored flag, and onAction flips it based on that cache and then refreshes
 * the list. Unchecking also clears the saved prefill fields.
 */
package de.rendavia.mticket.options.items;

import de.rendavia.mticket.backend.structure.Backend;
import de.rendavia.mticket.options.BaseOptionFragment;
import de.rendavia.mticket.session.MobileShopAuthType;
import de.rendavia.mticket.session.SessionManager;
import de.rendavia.mticket.sharedprefs.MobileShopPrefKey;
import de.rendavia.mticket.sharedprefs.SharedPrefStore;

public class PrefillCustomerDataAtUnregisteredPurchaseOptionItem extends BaseOptionItem
{
    private static final String TAG = PrefillCustomerDataAtUnregisteredPurchaseOptionItem.class.getSimpleName();

    private boolean mChecked;

    @Override
    public boolean isVisible(MobileShopAuthType authType)
    {
        // The authType argument is ignored; visibility depends only on whether a user is
        // authenticated, so the item shows for guests only.
        return !SessionManager.isUserAuthenticated(getContext());
    }

    @Override
    public boolean isRequiredLicenceActive(Backend backend)
    {
        // Both guest checkout and its prefill feature must be licensed.
        return backend.hasGuestCheckout() && backend.hasPrefillCustomerDataGuestCheckout();
    }

    @Override
    public void onAction(BaseOptionFragment fragment)
    {
        if (mChecked)
        {
            SharedPrefStore.saveBoolean(getContext(), MobileShopPrefKey.UNREGISTERED_CUSTOMER_CHECKBOX_PREFILL_PERSONALDATA, false);
            // Clearing the stored fields means old customer data is not reused if the option is
            // later turned back on.
            SharedPrefStore.saveString(getContext(), MobileShopPrefKey.UNREGISTERED_CUSTOMER_FIELDS_FOR_PREFILL, (String) null);
        }
        else
        {
            SharedPrefStore.saveBoolean(getContext(), MobileShopPrefKey.UNREGISTERED_CUSTOMER_CHECKBOX_PREFILL_PERSONALDATA, true);
        }

        fragment.refreshListItemGroup(this);
    }

    @Override
    public void update()
    {
        // Defaults to false, so the box stays unchecked until the user opts in.
        mChecked = SharedPrefStore.loadBoolean(getContext(), MobileShopPrefKey.UNREGISTERED_CUSTOMER_CHECKBOX_PREFILL_PERSONALDATA, false);
    }

    @Override
    public int getCheckboxState()
    {
        // Returns 2 for checked and 1 for unchecked.
        return mChecked ? 2 : 1;
    }
}
