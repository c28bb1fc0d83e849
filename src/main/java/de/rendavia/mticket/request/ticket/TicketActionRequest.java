/*
 * Sends an authenticated POST of a PaymentQuery, serialized with GsonHolder's Gson, to the active
 * backend's payment-method-evaluation URL, and parses the reply into a MethodIdResponse.
 */
package de.rendavia.mticket.request.ticket;

import android.content.Context;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.model.payment.MethodIdResponse;
import de.rendavia.mticket.model.payment.PaymentQuery;
import de.rendavia.mticket.request.BaseHttpResponse;
import de.rendavia.mticket.request.SignedPostRequest;

public final class TicketActionRequest extends SignedPostRequest {
    public TicketActionRequest(Context context, PaymentQuery paymentQuery) {
        // The query is serialized once, here at construction, so later changes to paymentQuery are
        // not sent.
        super(context, BackendManager.getActiveBackend().getPaymentMethodEvalUrl(), GsonHolder.getGson().toJson(paymentQuery));
    }

    @Override
    protected final Object createResult(BaseHttpResponse baseHttpResponse) {
        // baseHttpResponse must be non-null, because getBody is called on it directly.
        return GsonHolder.getGson().fromJson(baseHttpResponse.getBody(), MethodIdResponse.class);
    }

    @Override
    protected final boolean requiresAuthentication() {
        return true;
    }
}
