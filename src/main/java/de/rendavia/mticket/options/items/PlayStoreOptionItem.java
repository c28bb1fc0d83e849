/*
 * Option item that opens its inherited url in whatever activity handles ACTION_VIEW, and is always
 * licensed.
 */
package de.rendavia.mticket.options.items;

import android.content.Intent;
import android.net.Uri;

import de.rendavia.mticket.backend.structure.Backend;
import de.rendavia.mticket.options.BaseOptionFragment;

public class PlayStoreOptionItem extends BaseOptionItemUrl
{

    @Override
    public void onAction(BaseOptionFragment fragment)
    {
        // The url is parsed as it is, with no formatting; the fragment must be attached to an
        // activity.
        fragment.getLifecycleActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    @Override
    public boolean isRequiredLicenceActive(Backend backend)
    {
        return true;
    }

}
