package de.rendavia.mticket.options.items;

import android.content.Intent;

import de.rendavia.mticket.backend.structure.Backend;
import de.rendavia.mticket.options.BaseOptionFragment;

/**
 * Lets the user write a mail to the receiver given in the JSON, with its subject, in a mail app of
 * their choice.
 */
public class EmailOptionItem extends BaseOptionItem
{
    /**
     * Both come from the item's JSON; a null subject is passed on as is.
     */
    protected String receiver;
    protected String subject;

    @Override
    public void onAction(BaseOptionFragment fragment)
    {
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("plain/text");
        // EXTRA_EMAIL takes an array of addresses, so the single receiver is wrapped in one.
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{receiver});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        // The chooser lists the apps that accept the intent, titled with the item's text.
        fragment.getLifecycleActivity().startActivity(Intent.createChooser(intent, getText()));
    }

    @Override
    public boolean isRequiredLicenceActive(Backend backend)
    {
        // Available on every backend without a license.
        return true;
    }

}
