/*
 * Checks that a backend set up as a web shop shows a product in a WebView and tells the app's
 * purchase listeners when the purchase is done. After a product sync, two private fields of the
 * active Backend are set by reflection to turn on external preconfiguration and the web shop
 * route. A listener records each callback as a string. Showing a product must load the shop's
 * preconfiguration URL with the product identifier. Starting the backend's success page must then
 * lead to exactly one successful finish. The finally block removes the listener and resets both
 * fields, so that later tests do not see them.
 */
package de.rendavia.mticket.fragment.web.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import de.rendavia.mticket.ShadowJobWork;
import de.rendavia.mticket.ShopHost;
import de.rendavia.mticket.TICKeosMobileShopLocation;
import de.rendavia.mticket.TICKeosMobileShopProductData;
import de.rendavia.mticket.TickeosLibrary;
import de.rendavia.mticket.TickeosLibraryPurchaseEventListener;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.backend.ShadowBackendLoader;
import de.rendavia.mticket.backend.structure.Backend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** A backend that sells through its web shop: the product's web page, and its end told to the app. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowBackendLoader.class, ShadowJobWork.class})
public class WebPurchaseJobTest {

    @Before
    @After
    public void signedOut() {
        ShopHost.logout();
    }

    // Writes a private Backend field by name; a wrong name makes getDeclaredField throw
    // NoSuchFieldException, which fails the test.
    private static void set(Backend backend, String name, Object value) throws Exception {
        Field field = Backend.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(backend, value);
    }

    // Depth-first search returning the first WebView under root, or null if there is none; the
    // loop condition also keeps a plain View from being cast to ViewGroup.
    private static WebView web(View root) {
        if (root instanceof WebView) {
            return (WebView) root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            WebView found = web(((ViewGroup) root).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void aWebShopBackendOpensTheProductsPageAndReportsTheDonePurchase() throws Exception {
        assertTrue(TickeosLibrary.syncProducts(ShopHost.app(), true));
        ShopHost.settle(2000);
        // the backend entry's settings of a web shop
        Backend backend = BackendManager.getActiveBackend();
        set(backend, "optionWebViewExternalPreconfiguration", true);
        set(backend, "optionExtraWebViewProductListRoute", "webshop");
        // One string per callback, so that both the count and the kind of callbacks are checked by
        // a single assertEquals.
        List<String> told = new ArrayList<>();
        TickeosLibraryPurchaseEventListener listener = new TickeosLibraryPurchaseEventListener() {
            public void onPurchaseFinished(boolean success, boolean ticketsChanged) {
                told.add("finished " + success);
            }

            public void onPurchaseInterrupted() {
                told.add("interrupted");
            }
        };
        TickeosLibrary.addPurchaseEventListener(listener);
        try {
            Activity launcher = Robolectric.buildActivity(Activity.class).setup().get();
            // Product supplies an identifier of 5, a quantity of 1 and a currency, and null for
            // everything else.
            TickeosLibrary.showProduct(launcher, new Product(), true);
            Activity screen = ShopHost.open(launcher);
            WebView web = web(screen.getWindow().getDecorView());
            String url = shadowOf(web).getLastLoadedUrl();
            // The expected URL joins the shop host, the route set above and the identifier from
            // Product as productIdentifier.
            assertTrue(url, url.startsWith("http://" + ShopHost.shop().getHost() + "/webshop/external_preconfiguration?productIdentifier=5"));
            // the web shop's page of the done purchase
            shadowOf(web).getWebViewClient().onPageStarted(web, backend.getPurchaseSuccessUrl() + "?purchase_id=P-1&customer_code=C-1", null);
            ShopHost.settle(500);
            // Exactly one finish with success true: an interrupt or a second callback would change
            // the string.
            assertEquals("[finished true]", told.toString());
        } finally {
            // Clean-up runs even if an assertion above failed, so the listener and the two fields
            // never outlast the test.
            TickeosLibrary.removePurchaseEventListener(listener);
            set(backend, "optionWebViewExternalPreconfiguration", false);
            set(backend, "optionExtraWebViewProductListRoute", null);
        }
    }

    /** The app's data of the stand-in's group day ticket. */
    private static final class Product implements TICKeosMobileShopProductData {
        public String getTMSProductOwnerIdentifier() {
            return null;
        }

        /**
         * The only identifier given; it must match the productIdentifier in the URL asserted
         * above.
         */
        public String getTMSProductIdentifier() {
            return "5";
        }

        public String getTMSTariffLevelIdentifier() {
            return null;
        }

        public String getTMSComfortLevelIdentifier() {
            return null;
        }

        public String getTMSCustomerTypeIdentifier() {
            return null;
        }

        public int getTMSQuantity() {
            return 1;
        }

        public Date getTMSValidityBegin() {
            return null;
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
    }
}
