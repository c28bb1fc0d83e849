/*
 * Collects the ticket identifier of each meta that reports isAnonymous, keeping the input order;
 * hasAnonymousTickets tells whether any were found.
 */
package de.rendavia.mticket.model.bundle;

import de.rendavia.mticket.model.ticket.BaseTicketMeta;
import de.rendavia.mticket.model.ticket.TicketIdentifier;

import java.util.ArrayList;
import java.util.List;

/**
 * Summary of the identifiers of all anonymous tickets in a list of ticket metas.
 *
 */
public final class AnonymousTickets {

    private List<TicketIdentifier> anonymous_tickets;

    public AnonymousTickets() {
        anonymous_tickets = new ArrayList<>();
    }

    public AnonymousTickets(final List<BaseTicketMeta> ticketMetas) {
        anonymous_tickets = new ArrayList<>();
        // A null input leaves the list empty rather than failing.
        if (ticketMetas == null) {
            return;
        }
        for (final BaseTicketMeta meta : ticketMetas) {
            if (meta.isAnonymous()) {
                anonymous_tickets.add(meta.getTicketIdentifier());
            }
        }
    }

    /**
     * Checks for a null list as well as an empty one.
     */
    public final boolean hasAnonymousTickets() {
        return anonymous_tickets != null && anonymous_tickets.size() > 0;
    }
}
