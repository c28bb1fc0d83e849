/*
 * Embeds the overview list fragment in a bare FragmentActivity and checks that the list mixes the
 * signed-in user's tickets with saved favourites, and that each kind of row opens its own screen.
 * Products and tickets are synced first, a favourite is inserted, and the InAppWidget licence is
 * added to the active backend's licence list. That list is shared backend state, so the licence is
 * removed again in finally.
 */
package de.rendavia.mticket.overview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import de.rendavia.mticket.ShadowJobWork;
import de.rendavia.mticket.ShopHost;
import de.rendavia.mticket.TickeosLibrary;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.backend.ShadowBackendLoader;
import de.rendavia.mticket.common.ServerTime;
import de.rendavia.mticket.ticket.TickeosTicketActivity;
import de.tickeos.mobile.android.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/** The overview list as the app embeds it, behind the InAppWidget licence. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowBackendLoader.class, ShadowJobWork.class})
public class OverviewListJobTest {

    // Runs before and after each test, so every test starts signed out and leaves no session
    // behind.
    @Before
    @After
    public void signedOut() {
        ShopHost.logout();
    }

    @Test
    public void theOverviewListShowsTicketsAndFavouritesAndARowOpensItsScreen() throws Exception {
        Context app = ShopHost.app();
        TickeosLibrary.syncProducts(app, true);
        // this test's own sync (hasSyncedProducts holds from earlier tests): its first start signs out,
        // which is over before it ends
        ShopHost.until(() -> ServerTime.lastManifestSync(app) >= 0, 10000);
        assertEquals(0, ShopHost.login("anna", "anna-password"));
        TickeosLibrary.syncTickets(app, true);
        // Polls because the ticket sync writes its results asynchronously; 2 is the number of
        // tickets the backend returns for this user.
        assertTrue(ShopHost.until(() -> TickeosLibrary.getTickets(app).size() == 2, 15000));
        ShopHost.noFavourites().insert(ShopHost.favourite("To work", 2));
        // The list returned by getLicenses is changed in place, so the fragment sees the added
        // licence without the backend being set up again.
        List<String> licenses = BackendManager.getActiveBackend().getLicenses();
        licenses.add("mobileShop.InAppWidget");
        try {
            FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
            host.getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new TICKeosOverviewListFragment()).commitNow();
            ListView list = host.findViewById(R.id.listview);
            // Both counts must reach 3, two tickets plus one favourite, and every row must be laid
            // out so that getChildAt can reach each one.
            assertTrue("rows: " + list.getCount() + " shown: " + list.getChildCount(), ShopHost.until(() -> list.getCount() == 3 && list.getChildCount() == 3, 15000));
            String shown = ShopHost.texts(list);
            assertTrue(shown, shown.contains("Day ticket") && shown.contains("Monthly pass") && shown.contains("To work"));

            // Position 0 is a ticket row: its click starts TickeosTicketActivity with the ticket
            // id in the "ticket" extra.
            list.performItemClick(list.getChildAt(0), 0, 0);
            Intent ticket = shadowOf(host).getNextStartedActivity();
            assertEquals(TickeosTicketActivity.class.getName(), ticket.getComponent().getClassName());
            assertTrue(ticket.getStringExtra("ticket"), ticket.getStringExtra("ticket").startsWith("P-100"));

            // Position 2 is the favourite: its click starts a product screen, which ShopHost.open
            // builds from the started intent.
            list.performItemClick(list.getChildAt(2), 2, 2);
            Activity product = ShopHost.open(host);
            assertTrue(ShopHost.until(() -> ShopHost.texts(product.getWindow().getDecorView()).contains("Day ticket"), 10000));
        } finally {
            licenses.remove("mobileShop.InAppWidget");
        }
    }
}
