/*
 * Checks that product and ticket syncs are throttled by time windows, using Robolectric's
 * main-looper clock to jump ahead instead of waiting. For each kind, the first sync sends one
 * POST. A call 19 or 14 minutes later returns false and sends nothing, and a call two minutes
 * after that (at 21 or 16 minutes) sends a second POST. Requests are counted from the shop's
 * recorded request lines, relative to a count taken first, so earlier traffic does not matter.
 */
package de.rendavia.mticket.services.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import de.rendavia.mticket.ShadowJobWork;
import de.rendavia.mticket.ShopHost;
import de.rendavia.mticket.TickeosLibrary;
import de.rendavia.mticket.backend.ShadowBackendLoader;
import de.rendavia.mticket.common.ServerTime;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.Map;

/** A sync within its caching window sends no request; once the window has passed, one. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowBackendLoader.class, ShadowJobWork.class})
public class SyncWindowTest {
    private final Context context = ShopHost.app();

    @Before
    @After
    public void logout() {
        ShopHost.logout();
    }

    @Test
    public void productSyncWaitsTwentyMinutesAndTicketSyncFifteen() throws Exception {
        // Baseline count, because the shop's record may already hold requests from before this
        // test.
        int manifests = sent("webservice_path_manifest");
        assertTrue(TickeosLibrary.syncProducts(context, true));
        assertTrue(ShopHost.until(() -> ServerTime.lastManifestSync(context) >= 0 && sent("webservice_path_manifest") == manifests + 1, 15000));
        // idleFor moves the simulated clock on 19 minutes, still inside the 20-minute product
        // window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(19));
        // false means the call was skipped; settle then gives any request that went out anyway
        // time to show in the count.
        assertFalse(TickeosLibrary.syncProducts(context, true));
        ShopHost.settle(300);
        assertEquals(manifests + 1, sent("webservice_path_manifest"));
        // Two more minutes make 21, past the window, so the next call syncs again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertTrue(TickeosLibrary.syncProducts(context, true));
        assertTrue(ShopHost.until(() -> sent("webservice_path_manifest") == manifests + 2, 15000));

        // Ticket syncs need a signed-in user.
        assertEquals(0, ShopHost.login("anna", "anna-password"));
        int syncs = sent("getSyncUrl");
        assertTrue(TickeosLibrary.syncTickets(context, true));
        assertTrue(ShopHost.until(() -> ServerTime.lastTicketSync(context) >= 0 && sent("getSyncUrl") == syncs + 1, 15000));
        // 14 minutes is inside the 15-minute ticket window; the further 2 minutes below reach 16,
        // past it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(14));
        assertFalse(TickeosLibrary.syncTickets(context, true));
        ShopHost.settle(300);
        assertEquals(syncs + 1, sent("getSyncUrl"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertTrue(TickeosLibrary.syncTickets(context, true));
        assertTrue(ShopHost.until(() -> sent("getSyncUrl") == syncs + 2, 15000));
    }

    /** How many POSTs to the endpoint the stand-in got. */
    private static int sent(String endpoint) {
        // Matches each recorded request line, stored under the empty key, against the shop route
        // plus the endpoint's path.
        String request = "POST " + ShopHost.shop().getRoute() + ShopHost.shop().paths.get(endpoint);
        int count = 0;
        for (Map<String, String> received : ShopHost.shop().received) {
            if (received.get("").equals(request)) {
                count++;
            }
        }
        return count;
    }
}
