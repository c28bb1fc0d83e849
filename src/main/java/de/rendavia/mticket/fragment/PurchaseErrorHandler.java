/*
 * Decides how a failed ticket purchase is answered and handles the user's choice to retry or
 * cancel. handleError either shows a retry dialog that cannot be cancelled or passes the status to
 * the PurchaseErrorListener. The dialog's buttons call the listener back to restart or abandon the
 * purchase. A retry waits until the backend's retry delay, counted from the original buy start,
 * has passed, and posts itself to a Handler when the click comes too early. The retrying flag is
 * shared state: once the user has retried, every later error goes straight to the retry dialog.
 */
package de.rendavia.mticket.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.fragment.context.CartProvider;
import de.rendavia.mticket.model.buy.BuyRequestBody;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.mticket.session.SessionManager;
import de.rendavia.mticket.tracking.TrackerRegistry;
import de.tickeos.mobile.android.R;

/**
 * Handles errors of a ticket purchase
 * and enables retrying the purchase.
 */

public final class PurchaseErrorHandler {

    private final Context context;

    /**
     * Passed back unchanged to onExecutePurchaseRetry, so the listener can resend the purchase for
     * the same cart.
     */
    final CartProvider cartProvider;
    final PurchaseErrorListener listener;

    /**
     * Set on the first retry click and never cleared here, so it stays true for the rest of this
     * handler's life.
     */
    private boolean retrying = false;
    private AlertDialog dialog;

    /**
     * Default constructor.
     *
     * @param context context for error dialog
     * @param cartProvider cart provider object
     * @param listener Listener for handling results
     */
    public PurchaseErrorHandler(Context context, CartProvider cartProvider,
            PurchaseErrorListener listener) {
        this.context = context;
        this.cartProvider = cartProvider;
        this.listener = listener;
    }

    /**
     * Handles Errors on Purchase.
     *
     * @param status status of Buy-Request
     * @param buyRequest buy request to be retried.
     */
    public final void handleError(HttpResponseStatus status, BuyRequestBody buyRequest) {

        if (listener != null) {
            // Notified before any branch, including the one that ends in onUnhandledError.
            listener.onStartingErrorHandling();
        }
        if (retrying) {
            showRetryDialog(buyRequest);
            return;
        }

        // Only status codes 1, 3 and 500 offer a retry; for example, a 404 goes to
        // onUnhandledError and no dialog is shown.
        switch (status.getStatusCode()) {
            case 1:
            case 3:
            case 500:
                showRetryDialog(buyRequest);
                break;
            default:
                if (listener != null) {
                    listener.onUnhandledError(status);
                }
        }
    }

    /**
     * Shows a Dialog on Purchase Error Cases.
     *
     * @param buyRequest request to be responded.
     */
    private void showRetryDialog(final BuyRequestBody buyRequest) {
        String title = context.getString(R.string.error_network_unreachable_title);
        String message = context.getString(R.string.error_network_buy_timeout);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.error_network_buy_timeout_retry,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        LogCat.i("PurchaseErrorHandler", "retryPurchase()");

                        retrying = true;

                        listener.onPrePurchaseRetry();

                        // The delay is measured from when the original purchase started, not from
                        // this click.
                        final long ourBuyStarted = buyRequest.getBuyStarted();
                        SessionManager.setPurchaseConfirmed(context, false);
                        // The current time must be bigger than the delay time for the buy request to retry
                        if (System.currentTimeMillis() > ourBuyStarted
                                + BackendManager.getActiveBackend().getDelayForPurchaseRetry()) {

                            listener.onExecutePurchaseRetry(cartProvider, buyRequest);
                        } else {

                            // Remaining wait: if the buy started at 10000 ms, the delay is 5000 ms
                            // and it is now 12000 ms, the retry runs 3000 ms later.
                            final long retryAfterDelay = ourBuyStarted
                                    + BackendManager.getActiveBackend().getDelayForPurchaseRetry()
                                    - System.currentTimeMillis();

                            // A Handler built with no arguments uses the looper of the current
                            // thread, here the UI thread that runs the click, so the delayed retry
                            // also runs there.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onExecutePurchaseRetry(cartProvider, buyRequest);
                                }
                            }, retryAfterDelay);
                        }
                    }
                });
        builder.setNegativeButton(R.string.error_network_buy_timeout_cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                            int which) {
                        listener.onPurchaseCanceled();
                    }
                });
        // With cancel turned off, the user must pick retry or cancel to leave the dialog.
        builder.setCancelable(false);
        dialog = builder.show();
        // Tracked each time the dialog is shown, with the label global and the timeout message.
        TrackerRegistry.getTracker().trackErrorEvent("global",
                message);
    }

    /**
     * @return is retry-Dialog showing?
     */
    public final boolean isDialogShowing() {
        return dialog != null && dialog.isShowing();
    }

}
