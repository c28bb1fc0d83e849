/*
 * Option item that shows its inherited url inside the app as an information web page, pushed
 * through TickeosActivity's fragment manager, and is always licensed.
 */
package de.rendavia.mticket.options.items;

import de.rendavia.mticket.TickeosActivity;
import de.rendavia.mticket.backend.structure.Backend;
import de.rendavia.mticket.common.UriHelper;
import de.rendavia.mticket.fragment.web.information.ViewInformationFragment;
import de.rendavia.mticket.options.BaseOptionFragment;
import de.tickeos.mobile.android.R;

public class WebViewOptionItem extends BaseOptionItemUrl
{

    @Override
    public void onAction(BaseOptionFragment fragment)
    {
        if (fragment.getLifecycleActivity() instanceof TickeosActivity)
        {
            TickeosActivity activity = (TickeosActivity) fragment.getLifecycleActivity();
            String headline = activity.getResources().getString(R.string.headline_information);
            // The url is run through UriHelper.formatUrl before loading, so the raw configured
            // value is not passed to the page as it is.
            String urlFiltered =  UriHelper.formatUrl(url);
            ViewInformationFragment viewInformationFragment = new ViewInformationFragment(urlFiltered, headline, (byte) 0);
            // Uses addFragment with a class-name tag, unlike the showFragment calls in the other
            // items.
            activity.getEosFragmentManager().addFragment(viewInformationFragment, null, true,
                    ViewInformationFragment.class.getSimpleName());
        }
        else
        {
            // Any host activity other than TickeosActivity fails here instead of the information
            // page being shown.
            throw new IllegalStateException("Couldn't perform Action without TickeosActivity");
        }
    }

    @Override
    public boolean isRequiredLicenceActive(Backend backend)
    {
        return true;
    }

}
