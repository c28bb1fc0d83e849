/*
 * Information screen built on the option list. It merges the generic "info_options" file with an
 * optional backend-specific option file, filters the result, sets the screen title, removes the
 * info menu entry and tracks a page view on each resume. It also stores a username returned with
 * request code 1, and it can be opened without authentication.
 */
package de.rendavia.mticket.options;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;

import androidx.annotation.CallSuper;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.session.SessionManager;
import de.rendavia.mticket.tracking.TrackerRegistry;
import de.tickeos.mobile.android.R;

public class InfoOptionFragment extends BaseOptionFragment {

    public static final String TAG = "InfoOptionFragment";

    /**
     * Filename for the fallback option list
     */
    private static final String FALLBACK_FILE_NAME = "info_options";

    @Override
    protected void setupNavigation() {
        super.setupNavigation();

        // Runs after the base class has reset the navigation controller, so the title set here is
        // not cleared by that reset.
        getNavigationController().setTitle((CharSequence) mActivity.getResources().getString(R.string.headline_information));
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        // Removes the menu entry with id tickeos_main_menu_info; super is not called.
        menu.removeItem(R.id.tickeos_main_menu_info);
    }

    @Override
    protected OptionStructure getOptionStructure() {
        // A new structure is built on each call, so every list refresh reads the files again.
        OptionStructure optionStructure = new OptionStructure();

        // add fallback
        OptionStructure fallbackOptions = readOptionFile(FALLBACK_FILE_NAME, FALLBACK_FILE_NAME);
        // Generic groups are added first and backend groups are appended after them, so generic
        // groups are listed above the backend groups.
        optionStructure.addAllOptionGroups(fallbackOptions.getOptionGroups());
        if (optionStructure.getOptionGroups() != null) {
            for (OptionGroup optionGroup : optionStructure.getOptionGroups()) {
            }
        }

        // add backend specific options
        String infoOptionsFilename = BackendManager.getActiveBackend().getInfoOptionsFilename();
        // When the backend names no info options file, only the generic groups are shown.
        if (infoOptionsFilename != null) {
            OptionStructure backendOptions = readOptionFile(infoOptionsFilename, infoOptionsFilename);
            optionStructure.addAllOptionGroups(backendOptions.getOptionGroups());
            if (backendOptions.getOptionGroups() != null) {
                for (OptionGroup optionGroup : backendOptions.getOptionGroups()) {
                }
            }
        }

        // Licence and backend filtering runs once, on the merged structure.
        filterOptionStructureObjects(optionStructure);

        return optionStructure;
    }

    @CallSuper
    @Override
    public void onResume() {
        super.onResume();

        // The fragment's context is cast to Activity for the tracker.
        TrackerRegistry.getTracker().trackPageEvent((Activity) getContext(), getString(R.string.tickeos_tracking_view_info_option));
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        // request code 1 returns the customer's username
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            // The username is stored only when it is non-null and contains a non-whitespace
            // character. For request code 1 with RESULT_OK the method returns without calling
            // super.
            String username = data.getStringExtra("customerUsername");
            if (username != null && TextUtils.isGraphic(username)) {
                SessionManager.setUsername(getLifecycleActivity(), username);
            }
            return;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean isAuthenticationRequired() {
        // Returns false, so the screen is available without login.
        return false;
    }
}
