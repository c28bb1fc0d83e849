/*
 * Sends an authenticated POST of RedirectParameters, serialized with GsonHolder's Gson, to the
 * active backend's payment-method-add URL, and parses the reply into a PaymentMethodsResponse.
 */
package de.rendavia.mticket.request.ticket;

import android.content.Context;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.model.payment.PaymentMethodsResponse;
import de.rendavia.mticket.model.payment.RedirectParameters;
import de.rendavia.mticket.request.BaseHttpResponse;
import de.rendavia.mticket.request.SignedPostRequest;

public final class TicketSubmitRequest extends SignedPostRequest {
    public TicketSubmitRequest(Context context, RedirectParameters redirectParameters) {
        // The parameters are serialized once, here at construction, so later changes to
        // redirectParameters are not sent.
        super(context, BackendManager.getActiveBackend().getPaymentMethodAddUrl(), GsonHolder.getGson().toJson(redirectParameters));
    }

    @Override
    protected final Object createResult(BaseHttpResponse baseHttpResponse) {
        return GsonHolder.getGson().fromJson(baseHttpResponse.getBody(), PaymentMethodsResponse.class);
    }

    @Override
    protected final boolean requiresAuthentication() {
        return true;
    }
}
