/*
 * Narrows a list of payment methods to those offered for quick checkout, and picks one method from
 * a list as the current selection. Filtering first runs one cart-wide eligibility check through
 * PaymentMethodFilter, then tests each method on its own. findPaymentOption then falls back
 * through ever looser rules.
 */
package de.rendavia.mticket.buyticket.payment;

import de.rendavia.mticket.FeatureAvailabilityChecker;
import de.rendavia.mticket.common.ListUtils;
import de.rendavia.mticket.consent.ConsentUtils;
import de.rendavia.mticket.model.cart.BuyResult;
import de.rendavia.mticket.model.payment.PaymentMethod;
import de.rendavia.mticket.session.MobileShopAuthType;

import java.util.ArrayList;
import java.util.List;

public final class PaymentOptionUtils {

    public static List<PaymentMethod> filterPaymentOptions(List<PaymentMethod> paymentMethods,
                                                           BuyResult buyResult,
                                                           MobileShopAuthType authType, String orginalProductUUID,
                                                           Boolean skipWindowEnabledCheck,
                                                           FeatureAvailabilityChecker checker, String windowType) {
        // A fresh filter is used on each call because its eligible flag starts true and persists
        // across calls on one instance.
        PaymentMethodFilter methodFilter = new PaymentMethodFilter();

        List<PaymentMethod> eligibleMethods = new ArrayList<>();
        // If the cart-wide check fails, the loop is skipped and an empty list is returned. The
        // Boolean argument is unboxed here, so passing null throws NullPointerException.
        if (methodFilter.isMethodEligible(authType, skipWindowEnabledCheck, orginalProductUUID, buyResult, windowType)) {
            for (PaymentMethod method : paymentMethods) {

                // A method is dropped if it supports neither quick checkout nor being the customer
                // default, or if ConsentUtils.hasAlwaysConsent is true for its layout blocks,
                // which are read as empty when null.
                if (!(method.isQuickCheckoutSupported() || method.isCustomerDefault()) ||
                        ConsentUtils.hasAlwaysConsent(ListUtils.nullToEmpty(method.getLayoutBlocks())))
                    continue;

                if (!method.isSelectable())
                    continue;

                // Any nonzero result from the feature checker excludes the method.
                if (checker.evaluate(method.getNeededFeatures()) != 0)
                    continue;

                eligibleMethods.add(method);
            }
        }
        return eligibleMethods;
    }

    public static PaymentMethod findPaymentOption(List<PaymentMethod> paymentMethods, String selectedPaymentOptionId) {
        // STRICT MATCHING OPTION
        // matching to stored ID
        PaymentMethod selectedOption = null;
        // Strict matching is skipped for a null or empty ID; otherwise the first method whose ID
        // equals it wins.
        if (selectedPaymentOptionId != null && !selectedPaymentOptionId.equals(""))
            for (PaymentMethod option : paymentMethods)
                if (option.getId().equals(selectedPaymentOptionId)) {
                    selectedOption = option;
                    break;
                }

        // LOOSE MATCHING OPTIONS
        // by any option marked as customer default (preferred - hence checked first)
        if (selectedOption == null)
            for (PaymentMethod option : paymentMethods)
                if (option.isCustomerDefault()) {
                    selectedOption = option;
                    break;
                }

        // by any option marked as system default
        if (selectedOption == null)
            for (PaymentMethod option : paymentMethods)
                if (option.isSystemDefault()) {
                    selectedOption = option;
                    break;
                }

        // only one option after filtering
        if (selectedOption == null && paymentMethods.size() == 1)
            selectedOption = paymentMethods.get(0);

        // The priority is the exact ID, then the first customer default, then the first system
        // default, then the only method in a one-item list, and null otherwise. For example, with
        // ID X absent and the list [A system default, B customer default], B is returned.
        return selectedOption;
    }

}
