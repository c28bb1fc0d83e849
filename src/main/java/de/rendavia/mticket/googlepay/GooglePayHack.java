package de.rendavia.mticket.googlepay;

/**
 * Google Pay hook called before the payment extras are built. Google Pay itself is not part of this
 * library: a Google Pay payment ends in BaseCartFragment.initPayment with its failure message, and
 * PaymentExtrasBuilder never receives a payment token, so there is nothing to prepare.
 */
public final class GooglePayHack {

    private GooglePayHack() {
    }

    /**
     * Does nothing, so it may be called any number of times.
     */
    public static void prepare() {
    }
}
