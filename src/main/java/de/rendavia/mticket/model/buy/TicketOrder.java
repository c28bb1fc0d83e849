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
