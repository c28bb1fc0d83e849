package de.rendavia.mticket.model.buy;

import de.rendavia.mticket.model.ticket.Ticket;

import java.util.HashMap;
import java.util.Map;

/**
 * Order received as part of a {@link BuyResponse}.
 */
public final class TicketOrder {
    /**
     * Order number
     */
    private String number;

    /**
     * Customer code number
     */
    private String customer_code;

    /**
     * The tickets of this order
     */
    private HashMap<String, Ticket> tickets;

    public boolean hasTickets() {
        return tickets != null && tickets.size() > 0;
    }

    public HashMap<String, Ticket> getTickets() {
        return tickets;
    }

    /**
     * An order is finished when its tickets were delivered; an order awaiting payment has none.
     */
    public boolean isFinished() {
        return hasTickets();
    }

    /**
     * @return the validity begin (ms) of the first ticket, or null if the order has no ticket
     */
    public Long getValidityBegin() {
        final Ticket ticket = getFirstTicket();
        return ticket != null && ticket.getParsedMeta() != null ? ticket.getParsedMeta().getValidityBegin() : null;
    }

    /**
     * @return the first {@link Ticket} in the Ticket list or null if no tickets are set
     */
    public Ticket getFirstTicket() {
        Ticket ticket = null;
        if (tickets != null && !tickets.isEmpty()) {
            Map.Entry<String, Ticket> next = tickets.entrySet().iterator().next();
            ticket = next.getValue();
        }
        return ticket;
    }
}
