/*
 * Exercises the library's operations for a signed-in user against the shadowed test shop. It
 * covers login with its listener, ticket sync, purchase lookups and template download, customer
 * data and key-value storage, and access tokens. Each test records callback results as strings in
 * events and waits with ShopHost.until, since the callbacks arrive after background jobs.
 * ShopHost.login returns 0 on success and the HTTP status on refusal, and the @After method logs
 * out so no session outlives a test.
 */
package de.rendavia.mticket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import de.rendavia.mticket.backend.ShadowBackendLoader;
import de.rendavia.mticket.model.customer.CustomerData;
import de.rendavia.mticket.model.storage.Storage;
import de.rendavia.mticket.model.storage.StorageItem;
import de.rendavia.mticket.model.ticket.BaseTicketMeta;
import de.rendavia.mticket.peer.storage.DeleteStorageCallback;
import de.rendavia.mticket.peer.storage.GetStorageCallback;
import de.rendavia.mticket.peer.storage.SaveStorageCallback;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.mticket.request.customer.CustomerDataRequestCallback;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** The jobs of a signed-in user: login and its listener, tickets, customer data and storage, access token. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowBackendLoader.class, ShadowJobWork.class})
public class SessionJobsTest {
    // The application context from ShopHost, used for every library call in these tests.
    private final Context context = ShopHost.app();
    // JUnit makes a new instance for each test method, so each test starts with an empty list.
    private final List<String> events = new ArrayList<>();

    // Also called inside the login test, while its listener is still registered, to produce the
    // out event.
    @After
    public void logout() {
        ShopHost.logout();
    }

    @Test
    public void loginRefusesAWrongPasswordAndTellsTheListener() throws Exception {
        // Records only the login and logout callbacks, so the final list shows that the refused
        // password fired neither.
        TickeosLibraryLoginEventListener listener = new TickeosLibraryLoginEventListener() {
            @Override
            public void onUserLoggedIn() {
                events.add("in");
            }

            @Override
            public void onUserLoggedOut() {
                events.add("out");
            }
        };
        TickeosLibrary.addLoginEventListener(listener);
        try {
            // A wrong password gives the HTTP status 401 and leaves no session.
            assertEquals(401, ShopHost.login("anna", "wrong"));
            assertFalse(TickeosLibrary.isUserLoggedIn(context));
            // 0 marks a successful login, after which the library knows the user's name.
            assertEquals(0, ShopHost.login("anna", "anna-password"));
            assertTrue(TickeosLibrary.isUserLoggedIn(context));
            assertEquals("anna", TickeosLibrary.getUsername(context));
            // Logging out while the listener is registered records out; the @After logout runs
            // after removal and adds nothing.
            logout();
        } finally {
            TickeosLibrary.removeLoginEventListener(listener);
        }
        // Exactly one in and one out, in that order: the refused login produced no event.
        assertEquals("[in, out]", events.toString());
    }

    @Test
    public void ticketSyncAndDownloadBringTheUsersTickets() throws Exception {
        // the app's start: the first sync on a new instance ends any session before the login
        TickeosLibraryLoginEventListener start = new TickeosLibraryLoginEventListener() {
            @Override
            public void onUserLoggedIn() {
            }

            @Override
            public void onUserLoggedOut() {
                events.add("out");
            }
        };
        // Waiting for the logout from the first sync keeps it from ending the session that the
        // login below opens.
        TickeosLibrary.addLoginEventListener(start);
        TickeosLibrary.syncProducts(context, true);
        assertTrue(ShopHost.until(() -> events.contains("out"), 10000));
        TickeosLibrary.removeLoginEventListener(start);
        // The out event belongs to the start only; clearing it lets the last checks see only sync
        // and download events.
        events.clear();
        assertEquals(0, ShopHost.login("anna", "anna-password"));
        // Records sync results and meta download failures; the other meta callbacks stay empty.
        TickeosLibraryTicketSyncEventListener2 sync = new TickeosLibraryTicketSyncEventListener2() {
            @Override
            public void onTicketSyncFinished(boolean changed) {
                events.add("synced " + changed);
            }

            @Override
            public void onTicketSyncFailed(HttpResponseStatus status) {
                events.add("sync failed " + status);
            }

            @Override
            public void onTicketMetaDownloadStarted(int ticketsCount) {
            }

            @Override
            public void onTicketMetaDownloadFinished(List<String> ticketIds) {
            }

            @Override
            public void onTicketMetaDownloadFailed(HttpResponseStatus status, List<String> ticketIds) {
                events.add("meta failed " + status);
            }

            @Override
            public void onTicketMetaDownloadStopped() {
            }
        };
        // Records the end of all downloads and each single failure with its ticket id and error
        // code.
        TickeosLibraryTicketDownloadEventListener download = new TickeosLibraryTicketDownloadEventListener() {
            @Override
            public void onAllTicketDownloadsFinished() {
                events.add("downloaded");
            }

            @Override
            public void onTicketDownloadFailed(String ticketId, int errorCode) {
                events.add("download failed " + ticketId + " " + errorCode);
            }

            @Override
            public void onTicketDownloadFinished(String ticketId) {
            }

            @Override
            public void onTicketDownloadStarted(String ticketId) {
            }
        };
        TickeosLibrary.addTicketSyncEventListener(sync);
        TickeosLibrary.addTicketDownloadEventListener(download);
        try {
            // as in a new process, before any ticket sync
            java.lang.reflect.Field done = de.rendavia.mticket.library.TickeosLibraryFacade.class.getDeclaredField("ticketSyncDone");
            // The flag is private and static, so reflection reaches it, with null as the target
            // object.
            done.setAccessible(true);
            // A sync from an earlier test may have left the flag true; false makes the check below
            // start as in a new process.
            done.set(null, false);
            assertFalse(TickeosLibrary.hasSyncedTickets());
            // syncTickets only starts the sync; its result arrives through the sync listener.
            assertTrue(TickeosLibrary.syncTickets(context, true));
            // synced true means the sync reported changes, which this first sync for the user is
            // expected to do.
            assertTrue(events.toString(), ShopHost.until(() -> events.contains("synced true"), 15000));
            assertTrue(TickeosLibrary.hasSyncedTickets());
            List<String> purchases = new ArrayList<>();
            for (BaseTicketMeta meta : TickeosLibrary.getTickets(context)) {
                purchases.add(meta.getPurchaseId());
            }
            // sort(null) uses natural string order, so the check does not depend on the order
            // getTickets returns.
            purchases.sort(null);
            assertEquals("[P-1001, P-1002]", purchases.toString());
            // the valid purchases with the data of the product that buys each again
            List<String> products = new ArrayList<>();
            for (TICKeosMobileShopProductData data : TickeosLibrary.getValidPurchasesWithProductData(context)) {
                products.add(data.getTMSProductIdentifier() + " " + data.getTMSPrice());
            }
            products.sort(null);
            // One product per valid purchase, each shown as identifier and price.
            assertEquals("[Day ticket 8.60, Monthly pass 79.00]", products.toString());
            // and the identifier of the preset (without subproducts) that buys each again
            List<String> presets = new ArrayList<>();
            for (TICKeosMobileShopSimpleProductData data : TickeosLibrary.getValidPurchasesWithSimpleProductData(context)) {
                presets.add(data.getTMSIdentifier());
            }
            presets.sort(null);
            assertEquals("[2, 3]", presets.toString());
            // Starts the template download; its end is reported through
            // onAllTicketDownloadsFinished.
            assertTrue(TickeosLibrary.downloadTicketTemplates(context));
            assertTrue(events.toString(), ShopHost.until(() -> events.contains("downloaded"), 15000));
        } finally {
            // Removing both listeners in finally stops them from recording into later tests, even
            // after a failed assertion.
            TickeosLibrary.removeTicketSyncEventListener(sync);
            TickeosLibrary.removeTicketDownloadEventListener(download);
        }
        // The sync result must be the first event recorded, and the next line rules out a failure
        // anywhere in the list.
        assertEquals("synced true", events.get(0));
        assertFalse(events.toString(), events.toString().contains("failed"));
    }

    @Test
    public void customerDataAndStorageOfTheSignedInUser() throws Exception {
        // Records the last name on success, or the status code on error.
        CustomerDataRequestCallback customer = new CustomerDataRequestCallback() {
            @Override
            public void onSuccess(CustomerData customerData) {
                events.add("customer " + customerData.get("last_name"));
            }

            @Override
            public void onError(HttpResponseStatus status) {
                events.add("customer error " + status.getStatusCode());
            }
        };
        // Without a session the request fails at once; the error is already in events without any
        // waiting.
        TickeosLibrary.requestCustomerData(context, customer);
        assertEquals("[customer error 401]", events.toString());
        events.clear();
        assertEquals(0, ShopHost.login("anna", "anna-password"));
        TickeosLibrary.requestCustomerData(context, customer);
        assertTrue(ShopHost.until(() -> !events.isEmpty(), 10000));
        // The expected name is read from the test shop's data for the user, so the test follows
        // that data.
        assertEquals("[customer " + ShopHost.shop().data.users.get("anna").customer.get("last_name") + "]", events.toString());

        events.clear();
        // Saves the value Office under the key work in the storage named favourites of the
        // signed-in user.
        TickeosLibrary.saveIntoCustomerStorage(context, "favourites", "work", "Office", new SaveStorageCallback<StorageItem>() {
            @Override
            public void onSaved() {
                events.add("saved");
            }

            @Override
            public void onRejected(StorageItem rejectedData, HttpResponseStatus responseStatus, String exceptionMessage) {
                events.add("rejected " + responseStatus + " " + exceptionMessage);
            }
        });
        // Each callback adds one event, so the size marks each step's end: 1 after the save, 2
        // after the get, 3 after the delete, 4 after reading the whole storage.
        assertTrue(ShopHost.until(() -> !events.isEmpty(), 10000));
        assertEquals("[saved]", events.toString());
        // Checks the backend side too, in the test shop's storage for that user.
        assertEquals("Office", ShopHost.shop().data.users.get("anna").storages.get("favourites").get("work"));
        // The cast selects the single-item overload; a missing item would be recorded as got null.
        TickeosLibrary.getFromCustomerStorage(context, "favourites", "work",
                (GetStorageCallback<StorageItem>) item -> events.add("got " + (item == null ? null : item.getValue())));
        assertTrue(ShopHost.until(() -> events.size() == 2, 10000));
        // The count is the number of removed items, 1 for the one key saved above.
        TickeosLibrary.deleteFromCustomerStorage(context, "favourites", "work", new DeleteStorageCallback() {
            @Override
            public void onDeleted(int count) {
                events.add("deleted " + count);
            }

            @Override
            public void onError(HttpResponseStatus responseStatus) {
                events.add("delete error " + responseStatus.getStatusCode());
            }
        });
        assertTrue(ShopHost.until(() -> events.size() == 3, 10000));
        // The overload without a key returns the whole storage; after the delete it holds 0 items.
        TickeosLibrary.getFromCustomerStorage(context, "favourites",
                (GetStorageCallback<Storage>) storage -> events.add("left " + storage.getStorageItems().size()));
        assertTrue(ShopHost.until(() -> events.size() == 4, 10000));
        assertEquals("[saved, got Office, deleted 1, left 0]", events.toString());
        // The storage is still there on the backend, since get on it returns a map, but the key is
        // gone.
        assertFalse(ShopHost.shop().data.users.get("anna").storages.get("favourites").containsKey("work"));
    }

    @Test
    public void accessTokenForATConnectClient() throws Exception {
        // Records success or the error code; the callback also asserts that the token is not null.
        TickeosLibraryAccessTokenCallback callback = new TickeosLibraryAccessTokenCallback() {
            @Override
            public void onAccessTokenAvailable(String accessToken) {
                events.add("token");
                assertNotNull(accessToken);
            }

            @Override
            public void onAccessTokenRequestFailed(int errorCode) {
                events.add("failed " + errorCode);
            }
        };
        // First request without a session, expected to fail with -2.
        TickeosLibrary.requestAccessToken(context, "journey-planner", callback);
        // Another test user signs in for the two requests that follow.
        assertEquals(0, ShopHost.login("ben", "ben-password"));
        TickeosLibrary.requestAccessToken(context, "journey-planner", callback);
        // A client id the backend does not know, expected to fail with 400.
        TickeosLibrary.requestAccessToken(context, "unknown-client", callback);
        assertTrue(ShopHost.until(() -> events.size() == 3, 10000));
        // The failure without a session must come first. The two later requests may report in
        // either order, so only their presence is checked.
        assertEquals("failed -2", events.get(0));
        assertTrue(events.toString(), events.contains("token") && events.contains("failed 400"));
    }
}
