/*
 * Checks, under Robolectric, how the library answers catalogue questions once a product sync has
 * run: which of the app's product descriptions match a purchasable stored product, and where a
 * selected product is sent. The first two tests start TickeosLibrary.syncProducts and then wait
 * with ShopHost.until before they rely on stored products, instead of asserting at once. preset
 * builds the app's description of a product from an identifier alone, and IntegrationHooksTest and
 * BuyJobTest reuse it. The last test skips the sync and hands a product parsed from JSON straight
 * to ProductClickHandler.
 */
package de.rendavia.mticket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import androidx.fragment.app.Fragment;

import de.rendavia.mticket.backend.ShadowBackendLoader;
import de.rendavia.mticket.buyticket.product.ExternalProductReceiver;
import de.rendavia.mticket.buyticket.product.FilterStringException;
import de.rendavia.mticket.buyticket.product.ProductClickHandler;
import de.rendavia.mticket.buyticket.product.ProductFragment;
import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.fragment.seasonticketmanagement.StorableProductFragment;
import de.rendavia.mticket.model.product.BaseProduct;
import de.rendavia.mticket.model.product.ProductKey;
import de.rendavia.mticket.peer.product.ProductTable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** The local catalogue queries on the products a sync stored. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowBackendLoader.class, ShadowJobWork.class})
public class CatalogueQueryJobTest {
    // One application context from ShopHost is passed to each library call here that takes a
    // context.
    private final Context context = ShopHost.app();

    /** The app's data of the stand-in's product with this id. */
    public static TICKeosMobileShopSimpleProductData preset(String identifier) {
        // Only the identifier differs between presets: quantity is fixed at 1, currency at EUR,
        // and zones, locations and price are null.
        return new TICKeosMobileShopSimpleProductData() {
            public String getTMSIdentifier() {
                return identifier;
            }

            public int getTMSQuantity() {
                return 1;
            }

            public Date getTMSValidityBegin() {
                // A new Date on each call, so two reads of the same preset can return different
                // instants.
                return new Date();
            }

            public List<String> getTMSTariffZoneIdentifiers() {
                // Null rather than an empty list, as the locations and the price below are null
                // too.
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
        // The sync's result is asserted first, and the match for preset 2 is then polled with a
        // limit of 10000, so a product stored after the call returns is still found.
        assertTrue(TickeosLibrary.syncProducts(context, true));
        assertTrue(ShopHost.until(() -> TickeosLibrary.purchaseableProduct(context, preset("2")), 10000));
        // a season ticket is not sold through the timetable; an unknown preset matches nothing
        assertFalse(TickeosLibrary.purchaseableProduct(context, preset("3")));
        assertFalse(TickeosLibrary.purchaseableProduct(context, preset("99")));
    }

    @Test
    public void externalProductGoesToTheAppsReceiver() {
        assertTrue(TickeosLibrary.syncProducts(context, true));
        ProductTable products = new ProductTable(DatabaseProvider.getInstance(context));
        // The key is parsed with the shared Gson from the same type, service and id fields a
        // stored key has; id 4 is the product the app sells itself.
        ProductKey trip = GsonHolder.getGson().fromJson("{\"type\":\"TICKeos\",\"service\":\"tickeos\",\"id\":4}", ProductKey.class);
        // Polls until the sync has stored product 4, then reads it once more for use below.
        assertTrue(ShopHost.until(() -> products.findByIdentifier(trip) != null, 10000));
        BaseProduct product = products.findByIdentifier(trip);
        // A plain activity taken through its lifecycle acts as the app's screen that launches the
        // dashboard; ShopHost.open returns the TickeosActivity that is started.
        Activity launcher = Robolectric.buildActivity(Activity.class).setup().get();
        TickeosLibrary.showDashboard(launcher);
        TickeosActivity activity = (TickeosActivity) ShopHost.open(launcher);
        // the product is sold by the app: without a receiver that is an error of the app
        assertThrows(FilterStringException.class, () -> ProductClickHandler.handleProductSelection(product, null, null, activity, "test"));
        List<String> selected = new ArrayList<>();
        ExternalProductReceiver receiver = (from, filterString, extraData) -> selected.add(filterString + " " + extraData);
        TickeosLibrary.addExternalProductReceiver(receiver);
        try {
            // The same call as above, now with a receiver registered; the finally block removes it
            // so the registration on TickeosLibrary's static API does not reach later tests.
            ProductClickHandler.handleProductSelection(product, null, null, activity, "test");
        } finally {
            TickeosLibrary.removeExternalProductReceiver(receiver);
        }
        // The receiver was called once, with the shop's filterStrings.get(4) and the extra data
        // journeyplanner; for a filter string F the list prints as [F journeyplanner].
        assertEquals("[" + ShopHost.shop().data.filterStrings.get(4) + " journeyplanner]", selected.toString());
    }

    @Test
    public void storableProductWithoutLayoutBlocksOpensItsForm() {
        // a storable product the shop sends without layout_blocks, selected as the product list selects it
        BaseProduct bare = GsonHolder.getGson().fromJson("{\"identifier\":{\"type\":\"TICKeos\",\"service\":\"tickeos\",\"id\":3},"
                + "\"ticket_name\":\"Monthly pass\",\"ticket_matching_name\":\"Monthly pass\",\"next_action\":{\"action\":\"PRODUCT_STORAGE\"}}", BaseProduct.class);
        Activity launcher = Robolectric.buildActivity(Activity.class).setup().get();
        TickeosLibrary.showDashboard(launcher);
        TickeosActivity activity = (TickeosActivity) ShopHost.open(launcher);
        ProductClickHandler.handleProductSelection(bare, null, null, activity, "test");
        // Gives the fragment transaction and layout time to run before the fragment is looked up.
        ShopHost.settle(500);
        // The storable form is looked up under ProductFragment's simple name as its tag; a
        // non-null view shows that its layout was built although layout_blocks was absent.
        Fragment shown = activity.getEosFragmentManager().findFragment(ProductFragment.class.getSimpleName());
        assertTrue(String.valueOf(shown), shown instanceof StorableProductFragment && shown.getView() != null);
    }
}
