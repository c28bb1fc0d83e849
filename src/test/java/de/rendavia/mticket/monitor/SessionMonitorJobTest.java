/*
 * Verifies that two licences on the active backend make the SessionMonitor's current id the device
 * identifier of the synced tickets and of the requests that carry one. The test syncs products
 * first so that a backend exists, adds the licences, logs in, syncs tickets and downloads their
 * templates. It then checks only the requests that the shop received after a recorded count. The
 * hook run before and after each test logs out and removes the licences from the backend's own
 * list again.
 */
package de.rendavia.mticket.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import de.rendavia.mticket.ShadowJobWork;
import de.rendavia.mticket.ShopHost;
import de.rendavia.mticket.TickeosLibrary;
import de.rendavia.mticket.TickeosLibraryProductSyncEventListener;
import de.rendavia.mticket.TickeosLibraryTicketDownloadEventListener;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.backend.ShadowBackendLoader;
import de.rendavia.mticket.model.ticket.BaseTicketMeta;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * With the SessionMonitor licence the monitor's session id is the device identifier of every
 * request, and with device restricted tickets only the tickets bought under that id are this
 * device's.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowBackendLoader.class, ShadowJobWork.class})
public class SessionMonitorJobTest {
    // Licence names added to the active backend after the product sync and removed in the hook.
    private static final List<String> LICENSES = Arrays.asList("mobileShop.SessionMonitor", "mobileShop.DeviceRestrictedTickets");
    private final Context context = ShopHost.app();
    // Shared by both listeners; each callback adds a label, and the waits look for "products" or
    // "downloaded".
    private final List<String> events = new ArrayList<>();

    @Before
    @After
    public void logout() {
        ShopHost.logout();
        // getActiveBackend is only called once a backend exists, which is not the case before the
        // first sync.
        if (BackendManager.getBackendCount() > 0) {
            BackendManager.getActiveBackend().getLicenses().removeAll(LICENSES);
        }
    }

    @Test
    public void theMonitorsSessionIdMarksTheRequestsAndThisDevicesTickets() throws Exception {
        TickeosLibraryProductSyncEventListener products = new TickeosLibraryProductSyncEventListener() {
            @Override
            public void onProductSyncFailed(int errorCode) {
                events.add("products failed");
            }

            @Override
            public void onProductSyncFinished() {
                events.add("products");
            }
        };
        TickeosLibrary.addProductSyncEventListener(products);
        TickeosLibrary.syncProducts(context, true);
        // Waits for the finish callback; a failed sync only adds "products failed", so the wait
        // then runs out.
        assertTrue(ShopHost.until(() -> events.contains("products"), 15000));
        TickeosLibrary.removeProductSyncEventListener(products);
        // The licences are added after the product sync, so that sync itself ran without them; the
        // session id is read once and compared below.
        BackendManager.getActiveBackend().getLicenses().addAll(LICENSES);
        String sessionId = SessionMonitor.getInstance(context).getCurrentId();

        // Requests received up to here are left out of the check at the end.
        int before = ShopHost.shop().received.size();
        assertEquals(0, ShopHost.login("anna", "anna-password"));
        assertTrue(TickeosLibrary.syncTickets(context, true));
        assertTrue(ShopHost.until(() -> TickeosLibrary.getTickets(context).size() == 2, 15000));
        for (BaseTicketMeta meta : TickeosLibrary.getTickets(context)) {
            // Each ticket must carry the session id as its device identifier.
            assertEquals(sessionId, meta.getDeviceIdentifier());
        }
        TickeosLibraryTicketDownloadEventListener download = new TickeosLibraryTicketDownloadEventListener() {
            @Override
            public void onAllTicketDownloadsFinished() {
                events.add("downloaded");
            }

            @Override
            public void onTicketDownloadFailed(String ticketId, int errorCode) {
                events.add("failed " + ticketId);
            }

            @Override
            public void onTicketDownloadFinished(String ticketId) {
            }

            @Override
            public void onTicketDownloadStarted(String ticketId) {
            }
        };
        // Removed in finally so that a failed wait leaves no listener registered.
        TickeosLibrary.addTicketDownloadEventListener(download);
        try {
            assertTrue(TickeosLibrary.downloadTicketTemplates(context));
            // The event list is the message, so a "failed" entry names the ticket whose download
            // broke.
            assertTrue(events.toString(), ShopHost.until(() -> events.contains("downloaded"), 15000));
        } finally {
            TickeosLibrary.removeTicketDownloadEventListener(download);
        }
        for (BaseTicketMeta meta : TickeosLibrary.getTickets(context)) {
            assertTrue(meta.getPurchaseId(), meta.hasTemplate());
        }
        List<Map<String, String>> received = ShopHost.shop().received;
        // Only requests from the recorded count on are checked, and only those that have a
        // device-identifier entry.
        for (Map<String, String> request : received.subList(before, received.size())) {
            if (request.containsKey("device-identifier")) {
                assertEquals(request.get(""), sessionId, request.get("device-identifier"));
            }
        }
    }
}
