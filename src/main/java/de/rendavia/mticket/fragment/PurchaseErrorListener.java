package de.rendavia.mticket.fragment;

import de.rendavia.mticket.fragment.context.CartProvider;
import de.rendavia.mticket.model.buy.BuyRequestBody;
import de.rendavia.mticket.request.HttpResponseStatus;

/**
 * Listener for Error Handling on Buy request to execute.
 */
public interface PurchaseErrorListener {

    /**
     * Called when user retries purchase.
     */
    void onPrePurchaseRetry();

    /**
     * Called when error handling for Purchase Errors starts.
     */
    void onStartingErrorHandling();

    /**
     * Executes Purchase request.
     *
     * @param cartProvider cart provider object
     * @param req buy request to be retried.
     */
    void onExecutePurchaseRetry(CartProvider cartProvider, BuyRequestBody req);

    /**
     * Called when user cancels any further Purchase Attempts.
     */
    void onPurchaseCanceled();

    /**
     * Handles unhandled Errors on Purchase.
     *
     * @param status The status.
     */
    void onUnhandledError(HttpResponseStatus status);
}
