package de.rendavia.mticket.options;

import android.view.Menu;
import android.view.MenuInflater;

import de.rendavia.mticket.backend.BackendManager;
import de.tickeos.mobile.android.R;

public class ServiceOptionFragment extends BaseOptionFragment
{
    public static final String TAG = "ServiceOptionFragment";

    private static final String FALLBACK_FILE_NAME = "service_options";

    public ServiceOptionFragment()
    {
    }

    @Override
    protected void setupNavigation()
    {
        super.setupNavigation();
        getNavigationController().setTitle(mActivity.getResources().getString(R.string.headline_services));
    }

    @Override
    protected OptionStructure getOptionStructure()
    {
        // The backend may name its own file; otherwise the bundled "service_options" is read.
        return super.readOptionFile(BackendManager.getActiveBackend().getServiceOptionsFilename(), FALLBACK_FILE_NAME);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater)
    {
        // Hides the menu entry leading to this same screen.
        menu.removeItem(R.id.tickeos_main_menu_services);
    }

    @Override
    public boolean isAuthenticationRequired()
    {
        return false;
    }
}
