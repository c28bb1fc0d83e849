/*
 * Receives one ticket meta from LoadTicketMetaTask, which may pass null.
 */
package de.rendavia.mticket.buyticket.load;

import de.rendavia.mticket.model.ticket.BaseTicketMeta;

public interface TicketMetaCallback {
    void onTicketMetaLoaded(BaseTicketMeta ticket);
}
