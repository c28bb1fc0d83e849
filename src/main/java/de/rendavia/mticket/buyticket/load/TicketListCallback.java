/*
 * Receives ticket metadata from LoadRecentTicketsTask, an empty list instead of null.
 */
package de.rendavia.mticket.buyticket.load;

import de.rendavia.mticket.model.ticket.BaseTicketMeta;

import java.util.List;

public interface TicketListCallback {
    void onTicketsLoaded(List<BaseTicketMeta> tickets);
}
