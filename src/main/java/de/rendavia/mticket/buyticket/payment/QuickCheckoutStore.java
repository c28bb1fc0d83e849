package de.rendavia.mticket.buyticket.payment;

/**
 * Quick checkout functionality.
 */
public interface QuickCheckoutStore {

    /**
     * Gets a previously set default quick checkout payment method
     *
     * @return quick checkout payment id
     */
    String getDefaultQuickCheckoutPayment();

    /**
     * Stores a payment method as ready for quick checkout
     *
     * @param id payment method id
     */
    void setDefaultQuickCheckoutPayment(String id);

    /**
     * Resets quick checkout payment method to inactive
     */
    void clearDefaultQuickCheckoutPayment();
}
