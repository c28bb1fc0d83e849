/*
 * Option entry that shows the active backend's display name and, when tapped, opens the backend
 * selection dialog. It registers itself with BackendChangeTask on each tap. Between registering
 * and reaching 100 percent progress, it drives the option fragment's progress bar; at 100 it
 * unregisters.
 */
package de.rendavia.mticket.options.items;

import de.rendavia.mticket.TickeosLibrary;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.backend.structure.Backend;
import de.rendavia.mticket.options.BaseOptionFragment;
import de.rendavia.mticket.util.BackendChangeTask;
import de.tickeos.mobile.android.R;

public class BackendOptionItem extends BaseOptionItem implements BackendChangeTask.BackendChangeListener
{
    /**
     * Overrides the JSON info with the live backend name, so the entry shows the current backend
     * without reparsing the file.
     */
    @Override
    public String getInfo()
    {
        return BackendManager.getActiveBackend()
                .getDisplayName();
    }

    @Override
    public void onAction(BaseOptionFragment optionFragment)
    {
        // Registering first lets progress from a change started in the dialog reach this item.
        BackendChangeTask.addListener(this);
        TickeosLibrary.getBackendSelectionDialog(optionFragment.getContext(), true)
                .show();
    }

    @Override
    public boolean isRequiredLicenceActive(Backend activeBackend)
    {
        return false;
    }

    /**
     * Example: 40 shows the bar with the backend-change message; 100 hides it and removes the
     * listener, so the next tap must register again. This relies on getOptionFragment and
     * getContext already being set.
     */
    @Override
    public void onBackendChangeProgressUpdate(int percentageFinished)
    {
        updateProgressView(percentageFinished);
        if (percentageFinished == 100)
        {
            BackendChangeTask.removeListener(this);
        }
    }

    private void updateProgressView(int percentageFinished)
    {
        if (percentageFinished < 100)
        {
            getOptionFragment().updateProgressBar(true, getContext().getString(R.string.progress_backend_change));
        }
        else
        {
            getOptionFragment().updateProgressBar(false, null);
        }
    }

    @Override
    public void onBackendChanged(String fromBackendKey, String toBackendKey)
    {

    }
}
