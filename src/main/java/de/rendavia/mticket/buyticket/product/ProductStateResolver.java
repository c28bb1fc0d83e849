package de.rendavia.mticket.buyticket.product;

import de.rendavia.mticket.buyticket.payment.PaymentSelector;
import de.rendavia.mticket.fragment.context.CartProvider;
import de.rendavia.mticket.model.cart.BuyResult;

public final class ProductStateResolver {

    /**
     * Checks run in priority order: no result 5, checking 0, account errors 1, then payment
     * availability 2, 3 or 4.
     */
    static int resolveProductState(BuyResult buyResult, CartProvider cartProvider, boolean checkingAccount) {
        final int productState;
        if (buyResult == null) {
            // No accounts
            productState = 5;
        } else if (checkingAccount) {
            // We're still checking the account
            productState = 0;
        } else if (buyResult.hasAccountErrors()) {
            // There are account errors
            productState = 1;
        } else if (cartProvider != null && (cartProvider.getCart() == null || cartProvider.getCart().getPayment() == null)) {
            // Reached only with a cart provider whose cart or payment is missing; a null provider
            // falls through to state 4.
            if (buyResult.hasPaymentMethods()) {
                // The user can select a payment
                if (PaymentSelector.selectPayment(buyResult.getPaymentMethods()) == null) {
                    // All payments are filtered
                    productState = 2;
                } else {
                    // A payment is available
                    productState = 4;
                }
            } else {
                // No payments
                productState = 3;
            }
        } else {
            // The cart already has a payment
            productState = 4;
        }
        return productState;
    }
}
