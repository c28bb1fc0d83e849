package de.rendavia.mticket.request.session;

import android.content.Context;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.exception.SimpleException;
import de.rendavia.mticket.model.receipt.DeliveryInfo;
import de.rendavia.mticket.model.receipt.ReceiptList;
import de.rendavia.mticket.request.BaseHttpResponse;
import de.rendavia.mticket.request.SignedPostRequest;

/**
 * Session request that sends a {@link DeliveryInfo} and reads a {@link ReceiptList}.
 */
public final class SessionRequest extends SignedPostRequest {

    /**
     * @param context          Context.
     * @param deliveryLinkInfo delivery info sent as the request body.
     */
    public SessionRequest(final Context context, final DeliveryInfo deliveryLinkInfo) {
        // The body is the Gson JSON of the delivery info, serialized once when the request is
        // built, so later changes to that object are not sent.
        super(context, BackendManager.getActiveBackend().getRequestReceiptUrl(), GsonHolder.getGson().toJson(deliveryLinkInfo));
    }

    @Override
    protected final boolean requiresAuthentication() {
        return true;
    }

    /**
     * Signs the request; if signing fails, the anonymous header is added instead.
     *
     * @throws SimpleException declared by the base implementation.
     */
    @Override
    protected final void authenticate() throws SimpleException {
        try {
            super.authenticate();
        } catch (SimpleException e) {
            // Any signing failure is swallowed here, so this request is always sent, either signed
            // or with the anonymous header.
            super.addAnonymousHeader();
        }
    }

    @Override
    protected final Object createResult(final BaseHttpResponse response) {

        // Returns null when the body is empty, so callers must handle a null receipt list.
        return GsonHolder.getGson().fromJson(response.getBody(), ReceiptList.class);
    }
}
