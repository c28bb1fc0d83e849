/*
 * Callback contract that receives a list of ticket meta entries.
 */
package de.rendavia.mticket.fragment.ticketlist;

import de.rendavia.mticket.model.ticket.BaseTicketMeta;

import java.util.List;

public interface TicketListCallback2 {

    void setTickets(List<BaseTicketMeta> tickets);
}
