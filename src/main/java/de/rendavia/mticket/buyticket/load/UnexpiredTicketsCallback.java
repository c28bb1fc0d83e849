/*
 * Receives the list from LoadUnexpiredTicketsTask, an empty list instead of null.
 */
package de.rendavia.mticket.buyticket.load;

import de.rendavia.mticket.model.ticket.BaseTicketMeta;

import java.util.List;

public interface UnexpiredTicketsCallback {
    void onUnexpiredTicketsLoaded(List<BaseTicketMeta> tickets);
}
