/*
 * Represents the valid ticket state: key "valid", a success-coloured label, and a header and
 * layout built by merging the global parts of the ticket header with its valid-specific parts.
 * matches decides whether a ticket meta falls into this state.
 */
package de.rendavia.mticket.model.ticket.status;

import android.content.Context;

import de.rendavia.mticket.fragment.ticketlist.ColoredText;
import de.rendavia.mticket.model.ticket.BaseTicketMeta;
import de.rendavia.mticket.model.ticket.TicketFrame;
import de.rendavia.mticket.model.ticket.TicketHeader;
import de.rendavia.mticket.model.ticket.TicketHeaderLayout;
import de.rendavia.mticket.model.ticket.TicketHeaderWithReturn;
import de.rendavia.mticket.ticket.header.TicketHeaderLayoutMerger;
import de.rendavia.mticket.ticket.header.TicketHeaderMerger;
import de.tickeos.mobile.android.R;

import java.util.Date;

/**
 * Models a valid {@link TicketStatus}.
 *
 */
public final class ValidStatus extends TicketStatus {

    /**
     * Initialize a ticket status model for a valid ticket.
     */
    public ValidStatus(final Date begin, final Date end) {
        super(begin, end);
    }

    /* (non-Javadoc)
     * @see de.rendavia.mticket.model.ticket.status.TicketStatus#getStatusKey()
     */
    @Override
    public final String getStatusKey() {
        // Fixed key identifying this state.
        return "valid";
    }

    /* (non-Javadoc)
     * @see de.rendavia.mticket.model.ticket.status.TicketStatus#createView(android.content.Context)
     */
    @Override
    public final ColoredText createView(final Context context) {
        final ColoredText text = new ColoredText();

        text.setTextResource(context, R.string.tickeos_ticketstatus_valid, R.attr.tickeos_ticket_status_text_success);
        text.setColor(R.attr.tickeos_text_color_success);

        return text;
    }

    /* (non-Javadoc)
     * @see de.rendavia.mticket.model.ticket.status.TicketStatus#createHeader(de.rendavia.mticket.model.ticket.TicketHeader)
     */
    @Override
    public final TicketFrame createHeader(final TicketHeader ticketHeader) {
        // The global header is passed first and the valid header second; how overlapping values
        // resolve is up to TicketHeaderMerger.
        return TicketHeaderMerger.merge(ticketHeader.getGlobal(), ticketHeader.getValid());
    }

    /* (non-Javadoc)
     * @see de.rendavia.mticket.model.ticket.status.TicketStatus#createTicketMeta(de.rendavia.mticket.model.ticket.TicketHeaderWithReturn)
     */
    @Override
    public final TicketHeaderLayout createTicketMeta(final TicketHeaderWithReturn ticketHeaderWithReturn) {
        // Same pairing as createHeader, but on the layout type that carries return-trip data, via
        // TicketHeaderLayoutMerger.
        return TicketHeaderLayoutMerger.mergeHeaderLayouts(ticketHeaderWithReturn.getGlobal(), ticketHeaderWithReturn.getValid());
    }

    @Override
    public final boolean matches(final BaseTicketMeta ticket) {
        // Null-safe; a ticket needs an activation and must not have its return trip activated, so
        // an activated ticket whose return trip is also activated does not match.
        return ticket != null && ticket.hasActivation() && !ticket.isReturnTripActivated();
    }
}
