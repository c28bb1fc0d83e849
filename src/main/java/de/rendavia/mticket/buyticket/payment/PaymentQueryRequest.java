/*
 * Handles the server answer to the payment query that HtmlFormRequest starts after a form
 * redirect. Errors go back onto the form fields. A browser step either starts a payment redirect
 * or, inside the buy flow, passes the stored browser data on. Otherwise the method counts as
 * added, the fragment is popped and an OK result is delivered.
 */
package de.rendavia.mticket.buyticket.payment;

import android.app.Activity;

import de.rendavia.mticket.model.payment.MethodIdResponse;
import de.rendavia.mticket.model.payment.RedirectParameters;
import de.rendavia.mticket.request.ErrorListener;

final class PaymentQueryRequest extends BasePaymentFragment.PaymentRequest {
    final PaymentParameterFragment fragment;

    PaymentQueryRequest(PaymentParameterFragment fragment, ErrorListener listener) {
        // PaymentRequest is an inner class of BasePaymentFragment, so the fragment is passed as
        // its enclosing instance.
        fragment.super(listener);
        this.fragment = fragment;
    }

    @Override
    protected final void onSuccess(Object result) {
        MethodIdResponse response = (MethodIdResponse) result;
        if (response == null) return;

        if (response.hasErrors()) {
            fragment.fieldHandler.showErrors(response.getErrors());
            return;
        }
        if (response.hasBrowser()) {
            if (!fragment.inBuyFlow) {
                RedirectParameters request = new RedirectParameters(response.getMethodId());
                fragment.startPaymentRedirect(response.getBrowser(), request);
            } else if (null != fragment.browserData) {
                fragment.handleBrowserData(response.getBrowser(), fragment.browserData);
            }
        } else {
            if (!fragment.inBuyFlow) {
                fragment.showPaymentAddedDialog(response.getMethod());
            }

            fragment.getEosFragmentManager().popFragment();
            fragment.deliverPaymentResult(Activity.RESULT_OK, "de.tickeos.mobile.android.payment.added", response);
        }
    }

    @Override
    protected final void resetTask() {
        fragment.onPaymentRequestCancelled();
        super.resetTask();
    }
}
