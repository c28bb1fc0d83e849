/*
 * Sends an authenticated POST to the active backend's payment-method-set-default URL, with a body
 * that holds only the PaymentMethod's id. The reply is parsed into a SelectedMethodStore. The
 * PaymentMethod passed to the constructor is then attached to that store, so the result names the
 * full method that was sent. The body is built the same way as in TicketDetailRequest.
 */
package de.rendavia.mticket.request.ticket;

import android.content.Context;

import de.rendavia.gson.JsonObject;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.model.payment.PaymentMethod;
import de.rendavia.mticket.model.payment.SelectedMethodStore;
import de.rendavia.mticket.request.BaseHttpResponse;
import de.rendavia.mticket.request.SignedPostRequest;

public final class TicketRefreshRequest extends SignedPostRequest {
    /**
     * Set once in the constructor and read in createResult.
     */
    private PaymentMethod ticketRef;

    public TicketRefreshRequest(Context context, PaymentMethod paymentMethod) {
        super(context, BackendManager.getActiveBackend().getPaymentMethodSetDefaultUrl(), buildIdBody(paymentMethod));
        this.ticketRef = paymentMethod;
    }

    private static String buildIdBody(PaymentMethod paymentMethod) {
        JsonObject jsonObject = new JsonObject();
        // Only the id is sent, so the backend identifies the method from this single property.
        // paymentMethod must be non-null.
        jsonObject.addProperty("id", paymentMethod.getId());
        return jsonObject.toString();
    }

    @Override
    protected final Object createResult(BaseHttpResponse baseHttpResponse) {
        SelectedMethodStore selectedMethodStore = GsonHolder.getGson().fromJson(baseHttpResponse.getBody(), SelectedMethodStore.class);
        // If parsing yields null, for example from an empty body, null is returned and the method
        // is not attached.
        if (selectedMethodStore != null) {
            selectedMethodStore.setMethod(this.ticketRef);
        }
        return selectedMethodStore;
    }

    @Override
    protected final boolean requiresAuthentication() {
        return true;
    }
}
