/*
 * Buys the contents of a BuyRequestBody by posting it, serialized to JSON with the shared Gson, as
 * a signed request to the active backend's buy URL. Before sending, execute stops the ticket sync
 * service. authenticate refuses password or authorization sessions whose purchase is not
 * confirmed, then hands over to the parent's authentication. The parsed BuyResponse is returned,
 * and any tickets in its order are stored locally first.
 */
package de.rendavia.mticket.request.buy;

import android.content.Context;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.exception.HttpResponseException;
import de.rendavia.mticket.exception.ServiceException;
import de.rendavia.mticket.exception.SimpleException;
import de.rendavia.mticket.model.buy.BuyRequestBody;
import de.rendavia.mticket.model.buy.BuyResponse;
import de.rendavia.mticket.peer.backendkey.TicketStorageHelper;
import de.rendavia.mticket.request.BaseHttpResponse;
import de.rendavia.mticket.request.SignedPostRequest;
import de.rendavia.mticket.services.sync.tickets.TicketSyncService;
import de.rendavia.mticket.session.MobileShopAuthType;
import de.rendavia.mticket.session.SessionManager;

import java.io.IOException;

public final class PurchaseRequest extends SignedPostRequest
{
    private Context context;

    public PurchaseRequest(Context context, BuyRequestBody requestBody)
    {
        super(context, BackendManager.getActiveBackend().getBuyUrl(), GsonHolder.getGson().toJson(requestBody));
        this.context = context;
    }

    @Override
    protected final boolean requiresAuthentication()
    {
        return true;
    }

    @Override
    protected final void authenticate() throws SimpleException
    {
        MobileShopAuthType authType = SessionManager.getAuthType(getContext());
        // Only USER_PASSWORD and AUTHORIZATION sessions need the confirmation flag; any other auth
        // type goes straight to the parent's authentication.
        if ((authType == MobileShopAuthType.USER_PASSWORD || authType == MobileShopAuthType.AUTHORIZATION)
                && !SessionManager.isPurchaseConfirmed(getContext()))
        {
            throw new SimpleException("User has not confirmed purchase");
        }
        super.authenticate();
    }

    @Override
    protected final Object createResult(BaseHttpResponse httpResponse)
    {
        BuyResponse buyResponse = GsonHolder.getGson().fromJson(httpResponse.getBody(), BuyResponse.class);

        // A response without an order stores nothing but is still returned, so callers must check
        // getOrder themselves.
        if (buyResponse.getOrder() != null)
        {
            TicketStorageHelper.storeTickets(getContext(), buyResponse.getOrder().getTickets());
        }

        return buyResponse;
    }

    @Override
    public final Object execute() throws HttpResponseException, ServiceException, IOException, SimpleException
    {
        // Sync is stopped before the request is sent, and nothing in this method restarts it,
        // whether the purchase succeeds or fails.
        TicketSyncService.stop(context); // stop current sync
        return (BuyResponse) super.execute();
    }
}
