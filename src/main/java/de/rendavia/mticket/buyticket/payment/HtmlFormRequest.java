/*
 * Handles the answer to an HTML payment form post sent from PaymentParameterFragment. A redirect
 * (301 or 302) is the expected outcome. The query part of its Location URL is sent back with the
 * payment id as a PaymentQuery, and PaymentQueryRequest continues from there. Any other result
 * shows an error dialog and is tracked, and a plain success is also written to the local database
 * through LogMessagePeer. Every callback works on the fragment's payment and UI, and resetTask
 * hands UI cleanup back to the fragment.
 */
package de.rendavia.mticket.buyticket.payment;

import de.rendavia.mticket.ErrorDialog;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.log.GelfLog;
import de.rendavia.mticket.model.log.LogRecord;
import de.rendavia.mticket.model.payment.PaymentQuery;
import de.rendavia.mticket.peer.LogMessagePeer;
import de.rendavia.mticket.request.AsyncHttpRequest;
import de.rendavia.mticket.request.BaseHttpResponse;
import de.rendavia.mticket.request.ErrorListener;
import de.rendavia.mticket.request.ticket.TicketActionRequest;
import de.rendavia.mticket.tracking.TrackerRegistry;
import de.rendavia.mticket.util.WindowFlags;
import de.tickeos.mobile.android.R;

import java.net.MalformedURLException;
import java.net.URL;

final class HtmlFormRequest extends AsyncHttpRequest {
    /**
     * Fragment whose payment, progress bar and request starter the callbacks use.
     */
    final PaymentParameterFragment fragment;

    HtmlFormRequest(PaymentParameterFragment fragment) {
        // No error listener is given to the base request.
        super((ErrorListener) null);
        this.fragment = fragment;
    }

    // the form post is expected to answer with a redirect, a plain response counts as failure
    @Override
    protected final void onSuccess(Object result) {
        String response = (String) result;
        String message = fragment.getString(R.string.error_unknown_error_occured);
        ErrorDialog.buildMessageDialog(fragment.getContext(), message)
                .create()
                .show();
        TrackerRegistry.getTracker().trackErrorEvent("global", message);
        LogRecord entry = new GelfLog(GelfLog.Level.LEVEL_CRITICAL, "Fehler beim Speichern des Payments " + fragment.payment.getId(), fragment.getContext());
        // The record carries the form action URL and the raw response body.
        entry.setMessage("Url:" + fragment.payment.getForm().getAction() + "\nResponse: " + response);
        LogMessagePeer peer = new LogMessagePeer(DatabaseProvider.getInstance(fragment.getContext()));
        peer.insert(entry);
    }

    @Override
    protected final void onRequestError(BaseHttpResponse e) {
        int statusCode = e.getStatus().getStatusCode();
        // Both redirect codes take the continue path; any other status ends here with a dialog.
        if (statusCode != 301 &&
                statusCode != 302) {
            ErrorDialog.buildErrorDialog(fragment.getContext(), e.getStatus())
                    .create()
                    .show();
            TrackerRegistry.getTracker().trackErrorEvent("global",
                    ErrorDialog.resolveErrorMessage(fragment.getLifecycleActivity(), e.getStatus(), null).toString());
            return;
        }
        String header = e.getHeader("Location");

        try {
            // Parsing comes before the screen flag and progress bar, so a bad Location leaves the
            // UI untouched and is only logged.
            URL location = new URL(header);
            WindowFlags.keepScreenOn(fragment.getLifecycleActivity());
            fragment.updateProgressBar(true, fragment.getString(R.string.dialog_progress_wait_payment_add));
            // Only the query part of the redirect target is forwarded, paired with the payment id.
            PaymentQuery query = new PaymentQuery(fragment.payment.getId(), location.getQuery());
            TicketActionRequest request = new TicketActionRequest(fragment.getContext(), query);
            BasePaymentFragment.PaymentRequest task = new PaymentQueryRequest(fragment, fragment);
            fragment.startRequest(task, request);
        } catch (MalformedURLException ex) {
            LogCat.e("PaymentParameterFragment", "executeHtmlFormRequest: " + ex.getMessage());
        }
    }

    @Override
    protected final void resetTask() {
        fragment.onPaymentRequestCancelled();
        super.resetTask();
    }
}
