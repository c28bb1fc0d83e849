/*
 * Picks a payment method to use without asking: a lone selectable entry, else the first selectable
 * customer default, else null.
 */
package de.rendavia.mticket.buyticket.payment;

import de.rendavia.mticket.common.ListUtils;
import de.rendavia.mticket.model.payment.PaymentMethod;

import java.util.List;

public final class PaymentSelector {

    private static PaymentMethod findFirstSelectable(List<PaymentMethod> payments) {
        if (payments != null) {
            for (PaymentMethod payment : payments) {
                // The non-short-circuit & calls both getters on every entry it checks.
                if (payment.isCustomerDefault() &
                        payment.isSelectable()) {
                    return payment;
                }
            }
        }
        return null;
    }

    public static PaymentMethod selectPayment(List<PaymentMethod> payments) {
        if (!ListUtils.isEmpty(payments)) {
            if (payments.size() == 1 && payments.get(0).isSelectable()) {
                return payments.get(0);
            }

            // Example: [A selectable, B default and selectable] gives B; a single unselectable
            // entry gives null.
            boolean hasDefaultPayment = findFirstSelectable(payments) != null;
            if (hasDefaultPayment) {
                return findFirstSelectable(payments);
            }
        }
        return null;
    }
}
