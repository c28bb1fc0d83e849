package de.rendavia.mticket;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import de.rendavia.mticket.backend.ShadowBackendLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

/** The local catalogue queries on the products a sync stored. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowBackendLoader.class, ShadowJobWork.class})
public class CatalogueQueryJobTest {
    private final Context context = ShopHost.app();

    private static TICKeosMobileShopSimpleProductData preset(String identifier) {
        return new TICKeosMobileShopSimpleProductData() {
            public String getTMSIdentifier() {
                return identifier;
            }

            public int getTMSQuantity() {
                return 1;
            }

            public Date getTMSValidityBegin() {
                return new Date();
            }

            public List<String> getTMSTariffZoneIdentifiers() {
                return null;
            }

            public TICKeosMobileShopLocation getTMSStartLocation() {
                return null;
            }

            public List<TICKeosMobileShopLocation> getTMSViaLocations() {
                return null;
            }

            public TICKeosMobileShopLocation getTMSDestinationLocation() {
                return null;
            }

            public BigDecimal getTMSPrice() {
                return null;
            }

            public String getTMSCurrency() {
                return "EUR";
            }
        };
    }

    @Test
    public void purchaseableProductMatchesAStoredPreset() {
        assertTrue(TickeosLibrary.syncProducts(context, true));
        assertTrue(ShopHost.until(() -> TickeosLibrary.purchaseableProduct(context, preset("2")), 10000));
        // a season ticket is not sold through the timetable; an unknown preset matches nothing
        assertFalse(TickeosLibrary.purchaseableProduct(context, preset("3")));
        assertFalse(TickeosLibrary.purchaseableProduct(context, preset("99")));
    }
}
