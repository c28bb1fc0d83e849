/*
 * Runs a product sync against the shadowed backend and collects what the product-sync and
 * message-download listeners report, waiting for exactly two events. It expects a successful
 * message download and a finished sync. It then checks the stored result: two product categories
 * and two active messages of type info.
 */
package de.rendavia.mticket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.rendavia.mticket.backend.ShadowBackendLoader;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.library.TickeosLibraryFacade;
import de.rendavia.mticket.peer.storage2.MessageDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowBackendLoader.class, ShadowJobWork.class})
public class ProductSyncJobTest {

    @Test
    public void productSyncBringsTheShopsCategoriesAndTellsTheListener() {
        // One list serves both listeners, so its size counts events of either kind and the
        // assertion messages show them all in order.
        List<String> events = new ArrayList<>();
        TickeosLibrary.addProductSyncEventListener(new TickeosLibraryProductSyncEventListener() {
            @Override
            public void onProductSyncFailed(int errorCode) {
                events.add("failed " + errorCode);
            }

            @Override
            public void onProductSyncFinished() {
                events.add("finished");
            }
        });
        TickeosLibraryFacade.addMessageListener(new MessageDownloadListener() {
            @Override
            public void onMessageDownloadSuccessful() {
                events.add("messages");
            }

            @Override
            public void onMessageDownloadNoChanges() {
                events.add("no messages");
            }

            @Override
            public void onMessageDownloadFailed() {
                events.add("messages failed");
            }
        });
        // syncProducts only starts the work; its outcome arrives later through the listeners,
        // which the next line waits for.
        assertTrue(TickeosLibrary.syncProducts(ShopHost.app(), true));
        // The wait ends at any two events, failures included, and the next assertion then names
        // what arrived.
        assertTrue(events.toString(), ShopHost.until(() -> events.size() == 2, 10000));
        assertTrue(events.toString(), events.contains("messages") && events.contains("finished"));
        // Read once the sync has finished, so the categories come from what it stored.
        assertEquals(2, TickeosLibrary.getProductCategories(ShopHost.app()).size());
        // the manifest's messages land in the inbox
        assertEquals(2, new MessageDao(DatabaseProvider.getInstance(ShopHost.app())).findActiveByType("info").size());
    }
}
