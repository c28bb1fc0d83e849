/*
 * Sends an authenticated POST to the active backend's payment-method-remove URL, with a body that
 * holds only the given PaymentMethod's id. The PaymentMethod is kept so that createResult can
 * attach it to the SelectedMethodHolder parsed from the reply. That way the result carries the
 * full method the request concerned, not just its id.
 */
package de.rendavia.mticket.request.ticket;

import android.content.Context;

import de.rendavia.gson.JsonObject;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.model.payment.PaymentMethod;
import de.rendavia.mticket.model.payment.SelectedMethodHolder;
import de.rendavia.mticket.request.BaseHttpResponse;
import de.rendavia.mticket.request.SignedPostRequest;

public final class TicketDetailRequest extends SignedPostRequest {
    /**
     * Set once in the constructor and read in createResult.
     */
    private PaymentMethod ticketRef;

    public TicketDetailRequest(Context context, PaymentMethod paymentMethod) {
        super(context, BackendManager.getActiveBackend().getPaymentMethodRemoveUrl(), buildIdBody(paymentMethod));
        this.ticketRef = paymentMethod;
    }

    private static String buildIdBody(PaymentMethod paymentMethod) {
        JsonObject jsonObject = new JsonObject();
        // The body carries only this one property, so no other PaymentMethod field is sent.
        // paymentMethod must be non-null.
        jsonObject.addProperty("id", paymentMethod.getId());
        return jsonObject.toString();
    }

    @Override
    protected final Object createResult(BaseHttpResponse baseHttpResponse) {
        SelectedMethodHolder selectedMethodHolder = GsonHolder.getGson().fromJson(baseHttpResponse.getBody(), SelectedMethodHolder.class);
        // A null holder, for example from an empty body, is returned as null, and no method is
        // attached.
        if (selectedMethodHolder != null) {
            selectedMethodHolder.setMethod(this.ticketRef);
        }
        return selectedMethodHolder;
    }

    @Override
    protected final boolean requiresAuthentication() {
        return true;
    }
}
