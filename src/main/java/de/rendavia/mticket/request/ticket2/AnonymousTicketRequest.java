package de.rendavia.mticket.request.ticket2;

import android.content.Context;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.exception.SimpleException;
import de.rendavia.mticket.model.bundle.AnonymousTickets;
import de.rendavia.mticket.model.bundle.TicketCollection;
import de.rendavia.mticket.request.BaseHttpResponse;
import de.rendavia.mticket.request.SignedPostRequest;

import java.net.URL;

/**
 * Request created to send a single {@link AnonymousTickets} object to backend.
 */
public final class AnonymousTicketRequest extends SignedPostRequest<TicketCollection> {

    /**
     * Kept only so that authenticate can decide whether the anonymous fallback is allowed.
     */
    private AnonymousTickets credentials;

    private AnonymousTicketRequest(final Context context, final URL url, final String body,
                                   final AnonymousTickets credentials) {
        super(context, url, body);
        this.credentials = credentials;
    }

    /**
     * Creates a {@link AnonymousTicketRequest}.
     *
     * @param context     The current {@link Context}.
     * @param credentials The credentials to ask backend for.
     * @return The new request.
     */
    public static AnonymousTicketRequest create(final Context context,
                                                final AnonymousTickets credentials) {
        // The body is built before the URL, and both are fixed for the life of the request.
        String body = GsonHolder.getGson().toJson(credentials);
        URL url = BackendManager.getActiveBackend().getSyncUrl();

        return new AnonymousTicketRequest(context, url, body, credentials);
    }

    @Override
    protected final TicketCollection createResult(final BaseHttpResponse response) {
        return GsonHolder.getGson().fromJson(response.getBody(), TicketCollection.class);
    }

    @Override
    protected final boolean requiresAuthentication() {
        return true;
    }

    /**
     * Signs the request; if signing fails and the credentials contain anonymous tickets,
     * the anonymous header is added instead.
     *
     * @throws SimpleException if signing fails and the credentials contain no anonymous tickets.
     */
    @Override
    protected final void authenticate() throws SimpleException {
        try {
            super.authenticate();
        } catch (SimpleException e) {
            // Without anonymous tickets there is nothing to fetch unsigned, so the signing failure
            // is raised again, keeping only its message.
            if (!credentials.hasAnonymousTickets()) {
                throw new SimpleException(e.getMessage());
            }

            // The anonymous header replaces the signature; the request then goes out unsigned.
            connection.addRequestProperty("X-TICKeos-Anonymous", "1");
        }
    }
}
