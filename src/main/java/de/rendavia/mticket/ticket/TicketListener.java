/*
 * Receives a loaded ticket; TickeosTicketActivity treats null as not found.
 */
package de.rendavia.mticket.ticket;

import de.rendavia.mticket.model.ticket.Ticket;

public interface TicketListener {
    void onTicketLoaded(Ticket ticket);
}
