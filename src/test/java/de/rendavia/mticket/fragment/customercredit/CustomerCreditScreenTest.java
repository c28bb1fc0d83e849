/*
 * Opens the dashboard from a plain launcher activity, waits for the first sync and signs in as
 * anna. It then follows the toolbar's services item to the services screen and its Credit entry,
 * and expects anna's 12.50 EUR credit from ShopHost's shop. The order matters: login comes after
 * the first sync, and the menu is read from the same toolbar that the services screen changes.
 */
package de.rendavia.mticket.fragment.customercredit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.Menu;

import androidx.appcompat.widget.Toolbar;

import de.rendavia.mticket.ShadowJobWork;
import de.rendavia.mticket.ShopHost;
import de.rendavia.mticket.TickeosActivity;
import de.rendavia.mticket.TickeosLibrary;
import de.rendavia.mticket.backend.ShadowBackendLoader;
import de.rendavia.mticket.buyticket.Screens;
import de.tickeos.mobile.android.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowBackendLoader.class, ShadowJobWork.class})
public class CustomerCreditScreenTest {

    @Before
    @After
    public void signedOut() {
        // Runs before and after each test, so the login below starts from no session.
        ShopHost.logout();
    }

    @Test
    public void theServicesMenuItemLeadsToTheSignedInUsersCredit() throws Exception {
        Activity launcher = Robolectric.buildActivity(Activity.class).setup().get();
        TickeosLibrary.showDashboard(launcher);
        TickeosActivity screen = (TickeosActivity) ShopHost.open(launcher);
        // the app's start: the first sync marks this backend as the current one
        assertTrue(ShopHost.until(() -> ShopHost.texts(screen.getWindow().getDecorView()).contains("Single tickets"), 15000));
        assertEquals(0, ShopHost.login("anna", "anna-password"));
        // the main menu's services item opens the services screen, which removes that item
        Menu menu = ((Toolbar) screen.findViewById(R.id.tickeos_toolbar)).getMenu();
        // Fires the menu item directly, with flags 0, instead of tapping it.
        assertTrue(menu.performIdentifierAction(R.id.tickeos_main_menu_services, 0));
        assertTrue(ShopHost.until(() -> menu.findItem(R.id.tickeos_main_menu_services) == null, 10000));
        // its footer shows the manifest's version in parentheses
        assertTrue(ShopHost.until(() -> ShopHost.texts(screen.getWindow().getDecorView()).contains(" (1.0) "), 10000));
        assertTrue(Screens.tap(screen.getWindow().getDecorView(), "Credit"));
        // The credit is fetched from the shop after the tap; this waits up to 10 s.
        assertTrue(ShopHost.until(() -> ShopHost.texts(screen.getWindow().getDecorView()).contains("12.50 EUR"), 10000));
    }
}
