package de.rendavia.mticket.fragment.ticketlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.viewpager.widget.ViewPager;

import de.rendavia.mticket.ShadowJobWork;
import de.rendavia.mticket.ShopHost;
import de.rendavia.mticket.TickeosLibrary;
import de.rendavia.mticket.backend.ShadowBackendLoader;
import de.rendavia.mticket.model.ticket.BaseTicketMeta;
import de.tickeos.mobile.android.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/**
 * The ticket list's tabs and row actions with anna's tickets synced from the stand-in shop.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowBackendLoader.class, ShadowJobWork.class})
public class TicketListTabsJobTest {

    @Before
    @After
    public void signedOut() {
        ShopHost.logout();
    }

    /** The app's start, anna signed in, and her tickets synced with their templates. */
    public static void annaWithTickets() throws Exception {
        assertTrue(TickeosLibrary.syncProducts(ShopHost.app(), true));
        ShopHost.settle(1000);
        assertEquals(0, ShopHost.login("anna", "anna-password"));
        assertTrue(TickeosLibrary.syncTickets(ShopHost.app(), true));
        assertTrue(ShopHost.until(() -> {
            List<BaseTicketMeta> tickets = TickeosLibrary.getTickets(ShopHost.app());
            return tickets.size() == 2 && tickets.get(0).hasTemplate() && tickets.get(1).hasTemplate();
        }, 15000));
    }

    /** The ticket list opened on the tab; returns the texts of the tab shown. */
    private static String tab(TicketListTabId tab) {
        Activity launcher = Robolectric.buildActivity(Activity.class).setup().get();
        TickeosLibrary.showTicketListScreen(launcher, tab);
        Activity list = ShopHost.open(launcher);
        ViewPager pager = list.findViewById(R.id.tickeos_ticketlist_pager);
        return ShopHost.texts(((TicketListPagerAdapter) pager.getAdapter()).getCurrentView());
    }

    @Test
    public void eachTabShowsItsTickets() throws Exception {
        annaWithTickets();
        String valid = tab(TicketListTabId.VALID);
        assertTrue(valid, valid.contains("P-1001") && valid.contains("P-1002"));
        String credit = tab(TicketListTabId.CREDIT);
        assertTrue(credit, credit.contains("Credit") && credit.contains("12.50") && !credit.contains("P-100"));
        // both of anna's tickets run for 30 days more: none has expired
        String expired = tab(TicketListTabId.EXPIRED);
        assertFalse(expired, expired.contains("P-100"));
        assertTrue(expired, expired.contains(ShopHost.app().getString(R.string.tab_name_expired_plural)));
    }
}
