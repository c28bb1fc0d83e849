/*
 * Sends an authenticated POST to the active backend's payment-method-list URL, using the
 * superclass constructor without a body argument, and parses the reply into a MethodsList with
 * GsonHolder's Gson.
 */
package de.rendavia.mticket.request.ticket;

import android.content.Context;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.model.payment.MethodsList;
import de.rendavia.mticket.request.BaseHttpResponse;
import de.rendavia.mticket.request.SignedPostRequest;

public final class TicketListRequest extends SignedPostRequest {
    public TicketListRequest(Context context) {
        super(context, BackendManager.getActiveBackend().getPaymentMethodListUrl());
    }

    @Override
    protected final Object createResult(BaseHttpResponse baseHttpResponse) {
        // baseHttpResponse must be non-null, because getBody is called on it directly.
        return GsonHolder.getGson().fromJson(baseHttpResponse.getBody(), MethodsList.class);
    }

    @Override
    protected final boolean requiresAuthentication() {
        return true;
    }
}
