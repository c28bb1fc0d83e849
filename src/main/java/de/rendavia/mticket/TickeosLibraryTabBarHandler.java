package de.rendavia.mticket;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Set by the integrating app to give the library's screens its tab bar.
 */
public interface TickeosLibraryTabBarHandler {

    /**
     * @return the view that goes into the tab bar container, or null for none.
     */
    View getTabBarLayout(Activity activity, ViewGroup container);
}
