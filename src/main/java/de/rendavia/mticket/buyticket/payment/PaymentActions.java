/*
 * Thin wrapper around a QuickCheckoutStore's default quick-checkout payment id, which it sets from
 * a payment, reads and clears.
 */
package de.rendavia.mticket.buyticket.payment;

import androidx.annotation.NonNull;

import de.rendavia.mticket.model.payment.PaymentMethod;

public final class PaymentActions {

    private QuickCheckoutStore  delegate;

    public PaymentActions(QuickCheckoutStore delegate) {
        this.delegate = delegate;
    }

    public void removePayment(@NonNull PaymentMethod payment) {
        final String paymentId = payment.getId();
        // The payment's id becomes the store's default; nothing else is changed.
        delegate.setDefaultQuickCheckoutPayment(paymentId);
    }

    /**
     * Returns the stored id, not a display text.
     */
    public String getLabel() {
        return delegate.getDefaultQuickCheckoutPayment();
    }

    public void reset() {
        delegate.clearDefaultQuickCheckoutPayment();
    }
}
