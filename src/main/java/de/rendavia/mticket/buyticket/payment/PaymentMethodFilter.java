package de.rendavia.mticket.buyticket.payment;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.model.cart.BuyResult;
import de.rendavia.mticket.model.cart.Cart;
import de.rendavia.mticket.session.MobileShopAuthType;

/**
 * Logic class deciding if payment options should be shown.
 */
final class PaymentMethodFilter {

    /**
     * This flag is never reset, so once false it stays false for every later call on the same
     * instance.
     */
    private boolean eligible = true;

    /**
     * Check all requirements.
     *
     * @return true if showing payment options is allowed according to business logic
     */
    final boolean isMethodEligible(MobileShopAuthType authType, boolean skipWindowEnabledCheck,
                                   String originalProductUUID,
                                   BuyResult buyResult, String windowType) {


        // only when enabled on backend
        eligible = eligible && BackendManager.getActiveBackend().hasQuickCheckout();

        // Without AUTHORIZATION, eligibility needs skipWindowEnabledCheck, anonymous quick
        // checkout enabled on the backend, and a window type other than "none". windowType must be
        // non-null when this is reached.
        if (eligible && authType != MobileShopAuthType.AUTHORIZATION &&
                (!skipWindowEnabledCheck || !BackendManager.getActiveBackend().isAnonymousQuickCheckoutEnabled()
                        || windowType.equals("none"))) {
            // anonymously, show only if we are allowed to
            eligible = false;
        }

        final Cart cart = buyResult.getCart();

        if (eligible) {

            // In single product mode the cart may be empty, or hold exactly one product that
            // matches originalProductUUID; two products or a different product fail.
            if (BackendManager.getActiveBackend().isProductListHidden()) {
                int productsCount = cart.getProducts().size();
                // only check if backend is in single product mode
                eligible = productsCount <= 0 ||
                        productsCount <= 1 &&
                                cart.findProduct(originalProductUUID) != null;
            } else
                eligible = true;
        }

        final Cart currentCart = buyResult.getCart();

        // Vouchers or account fields in the result block eligibility even when every earlier check
        // passed.
        eligible = eligible && !currentCart.hasVouchers();

        eligible = eligible && !buyResult.hasAccountFields();

        return eligible;
    }
}
