package de.rendavia.mticket.buyticket.summary;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import de.rendavia.mticket.FeatureAvailabilityChecker;
import de.rendavia.mticket.ShadowJobWork;
import de.rendavia.mticket.ShopHost;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.backend.ShadowBackendLoader;
import de.rendavia.mticket.buyticket.payment.PaymentOptionUtils;
import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.fragment.context.CartContext;
import de.rendavia.mticket.fragment.context.CartProvider;
import de.rendavia.mticket.model.cart.BuyResult;
import de.rendavia.mticket.model.payment.PaymentMethod;
import de.rendavia.mticket.session.MobileShopAuthType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.List;

/**
 * The rules the summary rests on: the buy button's price wording and the quick checkout's offer
 * in single product mode.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowBackendLoader.class, ShadowJobWork.class})
public class CartPriceRulesTest {

    /** Single product mode: the backend without its product list. */
    @Before
    public void singleProductMode() {
        // Initialising creates the active backend. Removing ShowProductList then puts the app into
        // single product mode.
        de.rendavia.mticket.library.TickeosLibraryFacade.initialize(ShopHost.app());
        BackendManager.getActiveBackend().getLicenses().remove("mobileShop.ShowProductList");
    }

    // Removes the QuickCheckout licence the test adds. ShowProductList is restored only if absent,
    // because the test may have added it back already, and this avoids a duplicate entry.
    @After
    public void licencesAsBefore() {
        List<String> licenses = BackendManager.getActiveBackend().getLicenses();
        licenses.remove("mobileShop.QuickCheckout");
        if (!licenses.contains("mobileShop.ShowProductList")) {
            licenses.add("mobileShop.ShowProductList");
        }
    }

    // Parses JSON with the app's own Gson, so the field names are those the model maps.
    private static BuyResult result(String json) {
        return GsonHolder.getGson().fromJson(json, BuyResult.class);
    }

    /** The buy button's text for a cart priced by the response (or none), paid by the method. */
    private static String button(Activity activity, String response, boolean onlyCredits, String method) {
        CartContext cart = new CartContext();
        // A null response stands for a cart without a price, which gives the plain "Buy".
        cart.setCartPriceResponse(response == null ? null : result(response), activity);
        cart.setHasOnlyCredits(onlyCredits);
        BuyButtonLabels labels = new BuyButtonLabels();
        labels.applyBuyLabels(GsonHolder.getGson().fromJson(method, PaymentMethod.class), activity, new CartProvider() {
            public boolean isPersisted() {
                return false;
            }

            public CartContext getCart() {
                return cart;
            }
        }, cart);
        // The formatted price separates amount and currency with a no-break space (U+00A0).
        // Replacing it lets the expected texts use a plain space, e.g. "12,50 €".
        return labels.getButtonText().replace('\u00a0', ' ');
    }

    /** Whether the quick checkout offers its method for the cart of the response, bought for product "a". */
    private static boolean quick(MobileShopAuthType auth, String cart) {
        // A single method that supports quick checkout; the cart qualifies only if the filter
        // keeps it.
        List<PaymentMethod> methods = Collections.singletonList(
                GsonHolder.getGson().fromJson("{\"id\":\"card\",\"quick_checkout_supported\":true}", PaymentMethod.class));
        return !PaymentOptionUtils.filterPaymentOptions(methods, result(cart), auth, "a", false,
                new FeatureAvailabilityChecker(ShopHost.app()), "summary").isEmpty();
    }

    @Test
    public void buyButtonAndQuickCheckoutRules() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String plain = "{\"id\":\"card\"}";
        // a price is shown in the currency's own form; an exact zero is free, or a redemption of credits
        assertEquals("Buy for 12,50 €", button(activity, "{\"cart\":{\"total_price\":12.5,\"currency\":\"EUR\"}}", false, plain));
        // 0.00 and 0 are both exact zeros. The only-credits flag alone decides between "Get for
        // free" and "Redeem credit".
        assertEquals("Get for free", button(activity, "{\"cart\":{\"total_price\":0.00,\"currency\":\"EUR\"}}", false, plain));
        assertEquals("Redeem credit", button(activity, "{\"cart\":{\"total_price\":0,\"currency\":\"EUR\"}}", true, plain));
        assertEquals("Buy", button(activity, null, false, plain));
        // the method's fee total replaces the cart's; a further step hides the price
        assertEquals("Buy for 13,00 €", button(activity, "{\"cart\":{\"total_price\":12.5,\"currency\":\"EUR\"}}", false,
                "{\"id\":\"card\",\"fee\":{\"total_price\":13}}"));
        assertEquals("Continue to payment", button(activity, "{\"cart\":{\"total_price\":12.5,\"currency\":\"EUR\"}}", false,
                "{\"id\":\"card\",\"has_additional_step\":true}"));

        // quick checkout needs the backend's licence
        String one = "{\"cart\":{\"products\":[{\"guid\":\"a\"}]}}";
        String two = "{\"cart\":{\"products\":[{\"guid\":\"a\"},{\"guid\":\"b\"}]}}";
        // Without the QuickCheckout licence, even a cart of "a" alone is refused.
        assertEquals(false, quick(MobileShopAuthType.AUTHORIZATION, one));
        BackendManager.getActiveBackend().getLicenses().add("mobileShop.QuickCheckout");
        // in single product mode (no product list) only for the product bought, alone
        assertEquals(true, quick(MobileShopAuthType.AUTHORIZATION, "{\"cart\":{}}"));
        assertEquals(true, quick(MobileShopAuthType.AUTHORIZATION, one));
        // A lone product other than "a" is refused.
        assertEquals(false, quick(MobileShopAuthType.AUTHORIZATION, "{\"cart\":{\"products\":[{\"guid\":\"b\"}]}}"));
        assertEquals(false, quick(MobileShopAuthType.AUTHORIZATION, two));
        // never with vouchers, account fields, or anonymously outside the window check
        assertEquals(false, quick(MobileShopAuthType.AUTHORIZATION, "{\"cart\":{\"products\":[{\"guid\":\"a\"}],\"vouchers\":[{\"code\":\"V\"}]}}"));
        assertEquals(false, quick(MobileShopAuthType.AUTHORIZATION, "{\"account_fields\":[{}],\"cart\":{\"products\":[{\"guid\":\"a\"}]}}"));
        assertEquals(false, quick(MobileShopAuthType.ANONYMOUS, one));
        // with the product list any cart may be quick-checked out
        BackendManager.getActiveBackend().getLicenses().add("mobileShop.ShowProductList");
        // Once the product list is back, the single-product rule no longer applies and the
        // two-product cart is offered.
        assertEquals(true, quick(MobileShopAuthType.AUTHORIZATION, two));
    }
}
