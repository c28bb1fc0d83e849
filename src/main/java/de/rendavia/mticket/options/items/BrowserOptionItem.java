package de.rendavia.mticket.options.items;

import android.content.Intent;
import android.net.Uri;

import de.rendavia.mticket.backend.structure.Backend;
import de.rendavia.mticket.common.UriHelper;
import de.rendavia.mticket.options.BaseOptionFragment;

/**
 * Opens the url of the item in the device's browser (a {@link WebViewOptionItem} shows it inside
 * the library instead).
 */
public class BrowserOptionItem extends BaseOptionItemUrl
{

    @Override
    public void onAction(BaseOptionFragment fragment)
    {
        // The url is formatted before parsing; an ACTION_VIEW intent with it opens whichever app
        // handles the uri, normally the browser.
        fragment.getLifecycleActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(UriHelper.formatUrl(url))));
    }

    @Override
    public boolean isRequiredLicenceActive(Backend backend)
    {
        // Available on every backend without a license.
        return true;
    }

}
