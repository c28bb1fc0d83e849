package de.rendavia.mticket.request.ticket2;

import android.content.Context;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.model.ticket.TicketIdentifier;
import de.rendavia.mticket.model.ticket.TicketResponse;
import de.rendavia.mticket.request.BaseHttpResponse;
import de.rendavia.mticket.request.SignedPostRequest;

import java.net.URL;

/**
 * Ticket requests are used to check for details of a specific ticket.
 */
public final class TicketRequest extends SignedPostRequest {

    private TicketRequest(final Context context, final URL url, final TicketIdentifier requestBody) {
        super(context, url, GsonHolder.getGson().toJson(requestBody));
    }

    /**
     * Creates a {@link TicketRequest}.
     *
     * @param context      The current {@link Context}.
     * @param requestBody  The referenced ticket.
     * @return The new request.
     */
    public static TicketRequest create(final Context context, final TicketIdentifier requestBody) {
        // The URL is resolved from whichever backend is active when create is called, not when the
        // request runs.
        URL url = BackendManager.getActiveBackend().getTicketUrl();
        // The reference is serialized in the constructor, so later edits to it are not sent.
        return new TicketRequest(context, url, requestBody);
    }

    @Override
    protected final Object createResult(final BaseHttpResponse response) {
        // Gson returns null for an empty body, so callers must handle a null response.
        return GsonHolder.getGson().fromJson(response.getBody(), TicketResponse.class);
    }

    @Override
    protected final boolean requiresAuthentication() {
        return true;
    }
}
