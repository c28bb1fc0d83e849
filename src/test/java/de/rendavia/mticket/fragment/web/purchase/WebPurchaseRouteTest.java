package de.rendavia.mticket.fragment.web.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import de.rendavia.mticket.ShadowJobWork;
import de.rendavia.mticket.ShopHost;
import de.rendavia.mticket.TICKeosMobileShopLocation;
import de.rendavia.mticket.TICKeosMobileShopProductData;
import de.rendavia.mticket.TickeosLibrary;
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
import java.util.Date;
import java.util.List;

/**
 * The web purchase route: where the backend entry sells through its web shop
 * (optionWebViewExternalPreconfiguration, with its web route), a product opens the web purchase
 * screen on the web shop's URL for it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowBackendLoader.class, ShadowJobWork.class})
public class WebPurchaseRouteTest {

    @Before
    @After
    public void signedOut() {
        ShopHost.logout();
    }

    private static void set(Backend backend, String name, Object value) throws ReflectiveOperationException {
        Field field = Backend.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(backend, value);
    }

    @Test
    public void aProductOpensTheWebPurchaseScreenOnItsUrl() throws Exception {
        TICKeosMobileShopProductData day = new TICKeosMobileShopProductData() {
            public String getTMSProductOwnerIdentifier() {
                return "standin";
            }

            public String getTMSProductIdentifier() {
                return "2";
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
        };
        Activity launcher = Robolectric.buildActivity(Activity.class).setup().get();
        TickeosLibrary.syncProducts(launcher, true);
        ShopHost.settle(1000);
        Backend backend = BackendManager.getActiveBackend();
        set(backend, "optionWebViewExternalPreconfiguration", true);
        set(backend, "optionExtraWebViewProductListRoute", "webshop");
        Activity screen;
        try {
            TickeosLibrary.showProduct(launcher, day, true);
            screen = ShopHost.open(launcher);
        } finally {
            set(backend, "optionWebViewExternalPreconfiguration", false);
            set(backend, "optionExtraWebViewProductListRoute", null);
        }
        Fragment web = ((FragmentActivity) screen).getSupportFragmentManager().findFragmentByTag("BrowserPurchaseFragment");
        assertTrue(web instanceof BrowserPurchaseFragment);
        WebView view = (WebView) first(web.getView());
        assertEquals("http://" + ShopHost.shop().getHost() + "/webshop/external_preconfiguration?productIdentifier=2",
                shadowOf(view).getLastLoadedUrl());
    }

    private static android.view.View first(android.view.View root) {
        if (root instanceof WebView) {
            return root;
        }
        if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                android.view.View found = first(((android.view.ViewGroup) root).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
