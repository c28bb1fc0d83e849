package de.rendavia.mticket;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;

/**
 * Set by the integrating app to give the library's screens its navigation drawer.
 */
public interface TickeosLibraryNavigationDrawerHandler {

    /**
     * @return the view that goes into the drawer container.
     */
    View getNavigationDrawerLayout(Activity activity, ViewGroup container, DrawerLayout drawerLayout);

    /**
     * @return the toggle of the drawer, or null for none.
     */
    ActionBarDrawerToggle getActionBarDrawerToggle(Activity activity, DrawerLayout drawerLayout);
}
