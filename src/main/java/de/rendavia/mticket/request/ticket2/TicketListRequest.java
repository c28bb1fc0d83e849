package de.rendavia.mticket.request.ticket2;

import android.content.Context;

import de.rendavia.gson.reflect.TypeToken;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.exception.SimpleException;
import de.rendavia.mticket.model.ticket.Ticket;
import de.rendavia.mticket.model.bundle.TicketRequest;
import de.rendavia.mticket.peer.backendkey.TicketStorageHelper;
import de.rendavia.mticket.request.BaseHttpResponse;
import de.rendavia.mticket.request.SignedPostRequest;
import de.rendavia.mticket.session.MobileShopAuthType;
import de.rendavia.mticket.session.SessionManager;

import java.lang.reflect.Type;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Ticket list requests are used to check for tickets.
 */
public final class TicketListRequest extends SignedPostRequest {

    /**
     * Auth type recorded at creation; it is compared again when the response arrives.
     */
    private MobileShopAuthType authType;
    /**
     * Kept so createResult can read the current auth type with the same context.
     */
    private Context requestContext;

    private TicketListRequest(final Context context, final URL url, final String body,
                              final TicketRequest query) {
        super(context, url, body);
        requestContext = context;
        // The value is taken now, so a login or logout during the request is detected later.
        authType = SessionManager.getAuthType(context);
        this.query = query;
    }

    private TicketRequest query;

    /**
     * Creates a {@link TicketListRequest}.
     *
     * @param context      The current {@link Context}.
     * @param query        The query for the get request.
     * @return The new request.
     */
    public static TicketListRequest create(final Context context, final TicketRequest query) {
        String body = GsonHolder.getGson().toJson(query);
        URL url = BackendManager.getActiveBackend().getTicketListUrl();

        return new TicketListRequest(context, url, body, query);
    }

    @Override
    protected final Object createResult(final BaseHttpResponse response) {

        // An empty list is returned when the auth type changed or the body is empty, never null.
        List<Ticket> tickets = new ArrayList<>();

        // Only parse the response if the auth type did not change since the request was created.
        if (authType.equals(SessionManager.getAuthType(requestContext))) {
            // Type of the expected ticket map.
            Type type = new TypeToken<HashMap<String, HashMap<String, Ticket>>>(){}.getType();
            // The expected shape is a map whose "tickets" entry maps keys to tickets.
            HashMap<String, HashMap<String, Ticket>> list =
                    GsonHolder.getGson().fromJson(response.getBody(), type);
            if (list != null)
            {
                // The tickets are stored with their keys; the result only holds the values.
                Map<String, Ticket> ticketMap = list.get("tickets");
                // Tickets are persisted before being returned, so storage keeps the keys the
                // result drops.
                if (ticketMap != null)
                {
                    TicketStorageHelper.storeTickets(getContext(), ticketMap);
                    // A body without a "tickets" entry leaves the list empty.
                    tickets.addAll(ticketMap.values());
                }
            }
        }

        return tickets;
    }

    @Override
    protected final boolean requiresAuthentication() {
        return true;
    }

    /**
     * Signs the request; if signing fails and the query is marked, the anonymous header is
     * added instead.
     *
     * @throws SimpleException if signing fails and the query is not marked.
     */
    @Override
    protected final void authenticate() throws SimpleException {
        try {
            super.authenticate();
        } catch (SimpleException e) {
            // Only a marked query may fall back to anonymous access; otherwise the failure is
            // raised again.
            if (!query.isMarked()) {
                throw new SimpleException(e.getMessage());
            }

            // The anonymous header is sent in place of the signature.
            connection.addRequestProperty("X-TICKeos-Anonymous", "1");
        }
    }
}
