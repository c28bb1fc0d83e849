/*
 * Robolectric tests of the library's dynamic app shortcuts. A plain launcher activity asks
 * TickeosLibrary for a screen, ShopHost opens it and polls, and the system ShortcutManager's
 * dynamic shortcuts are read back as a sorted set of ids. The first test toggles the my-ticket
 * switch, launches each shortcut's intent and ends with the all-off call. The second takes the
 * shortcut licence out of the active backend and expects no shortcut at all. The switches keep
 * their state across tests, so the @After method turns both back on.
 */
package de.rendavia.mticket.shortcut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;

import de.rendavia.mticket.ShadowJobWork;
import de.rendavia.mticket.ShopHost;
import de.rendavia.mticket.TickeosActivity;
import de.rendavia.mticket.TickeosLibrary;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.backend.ShadowBackendLoader;
import de.rendavia.mticket.buyticket.productlist.ProductListPagerFragment;
import de.rendavia.mticket.fragment.ticketlist.TicketListPagerFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Set;
import java.util.TreeSet;

/** The library's dynamic app shortcuts as the app switches them through TickeosLibrary. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowBackendLoader.class, ShadowJobWork.class})
public class AppShortcutsJobTest {

    /** The switches hold for the process: both back on for the next test. */
    @After
    public void switchesOn() {
        TickeosLibrary.setMyTicketAppShortcutActive(true);
        TickeosLibrary.setProductListAppShortcutActive(true);
    }

    // Collects the ids into a TreeSet, so toString lists them sorted, e.g. "[tickeos_my_tickets,
    // tickeos_product_list]", whatever order the manager returns them in.
    private static Set<String> ids(ShortcutManager manager) {
        Set<String> ids = new TreeSet<>();
        for (ShortcutInfo shortcut : manager.getDynamicShortcuts()) {
            ids.add(shortcut.getId());
        }
        return ids;
    }

    @Test
    public void theShortcutsFollowTheSwitchesAndOpenTheirScreens() {
        Activity launcher = Robolectric.buildActivity(Activity.class).setup().get();
        TickeosLibrary.showDashboard(launcher);
        ShopHost.open(launcher);
        ShortcutManager manager = ShopHost.app().getSystemService(ShortcutManager.class);
        // the dashboard's categories put up the product list shortcut
        assertTrue(ShopHost.until(() -> ids(manager).contains("tickeos_product_list"), 15000));
        TickeosLibrary.setMyTicketAppShortcutActive(true);
        assertEquals("[tickeos_my_tickets, tickeos_product_list]", ids(manager).toString());

        for (ShortcutInfo shortcut : manager.getDynamicShortcuts()) {
            // Each shortcut's own intent starts a TickeosActivity; after settling, its top
            // fragment must be the ticket list pager for the my-tickets id and the product list
            // pager for the other one.
            TickeosActivity screen = Robolectric.buildActivity(TickeosActivity.class, shortcut.getIntent()).setup().get();
            ShopHost.settle(300);
            Class<?> shown = screen.getEosFragmentManager().getTopFragment().getClass();
            // The id is the assertion message, so a failure names the shortcut that opened the
            // wrong screen.
            assertEquals(shortcut.getId(), shortcut.getId().equals("tickeos_my_tickets")
                    ? TicketListPagerFragment.class : ProductListPagerFragment.class, shown);
        }

        TickeosLibrary.setMyTicketAppShortcutActive(false);
        assertEquals("[tickeos_product_list]", ids(manager).toString());
        // Switched back on first, so the empty set below can only come from
        // disableAllAppShortcuts.
        TickeosLibrary.setMyTicketAppShortcutActive(true);
        TickeosLibrary.disableAllAppShortcuts();
        assertTrue(ids(manager).isEmpty());
    }

    @Test
    public void withoutTheLicenceNoShortcutGoesUp() {
        Activity launcher = Robolectric.buildActivity(Activity.class).setup().get();
        de.rendavia.mticket.library.TickeosLibraryFacade.initialize(launcher);
        java.util.List<String> licenses = BackendManager.getActiveBackend().getLicenses();
        // The licence is removed in place from the list the backend returns; the finally block
        // adds it back so later tests see it again.
        licenses.remove("mobileShop.ApplicationShortcuts");
        try {
            TickeosLibrary.showDashboard(launcher);
            Activity screen = ShopHost.open(launcher);
            // the dashboard's categories are shown, where the product list shortcut would go up
            assertTrue(ShopHost.until(() -> ShopHost.texts(screen.getWindow().getDecorView()).contains("Single tickets"), 15000));
            ShopHost.settle(300);
            // With the licence present this switch would put up the my-ticket shortcut; here the
            // set must stay empty.
            TickeosLibrary.setMyTicketAppShortcutActive(true);
            assertTrue(ids(ShopHost.app().getSystemService(ShortcutManager.class)).isEmpty());
        } finally {
            licenses.add("mobileShop.ApplicationShortcuts");
        }
    }
}
