package de.rendavia.mticket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.rendavia.mticket.backend.ShadowBackendLoader;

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
        assertTrue(TickeosLibrary.syncProducts(ShopHost.app(), true));
        assertTrue(events.toString(), ShopHost.until(() -> !events.isEmpty(), 10000));
        assertEquals("[finished]", events.toString());
        assertEquals(2, TickeosLibrary.getProductCategories(ShopHost.app()).size());
    }
}
