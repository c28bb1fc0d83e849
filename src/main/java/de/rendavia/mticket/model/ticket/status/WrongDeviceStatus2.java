/*
 * Represents a ticket shown on the wrong device: it supplies a label with wrong-device text and
 * colour, but no status key, header or layout, returning null for each, and matches returns false
 * for every ticket.
 */
package de.rendavia.mticket.model.ticket.status;

import android.content.Context;

import de.rendavia.mticket.fragment.ticketlist.ColoredText;
import de.rendavia.mticket.model.ticket.BaseTicketMeta;
import de.rendavia.mticket.model.ticket.TicketFrame;
import de.rendavia.mticket.model.ticket.TicketHeader;
import de.rendavia.mticket.model.ticket.TicketHeaderLayout;
import de.rendavia.mticket.model.ticket.TicketHeaderWithReturn;
import de.tickeos.mobile.android.R;

import java.util.Date;

/**
 * A {@link TicketStatus} for a ticket shown on the wrong device; it has no end date.
 *
 */
public final class WrongDeviceStatus2 extends TicketStatus {


    public WrongDeviceStatus2(final Date begin) {
        // The end date is always passed as null, so this state carries only a begin date.
        super(begin, null);
    }

    @Override
    public final String getStatusKey() {
        // Callers reading the key must allow for null here.
        return null;
    }

    @Override
    public final ColoredText createView(final Context context) {
        final ColoredText text = new ColoredText();

        // Text and colour both come from wrong-device resources, unlike the success resources used
        // by ValidStatus.
        text.setTextResource(context, R.string.tickeos_ticketstatus_wrong_device, R.attr.tickeos_ticket_status_text_wrong_device);
        text.setColor(R.attr.tickeos_text_color_wrong_device);

        return text;
    }

    @Override
    public final TicketFrame createHeader(final TicketHeader ticketHeader) {
        return null;
    }

    @Override
    public final TicketHeaderLayout createTicketMeta(final TicketHeaderWithReturn ticketHeaderWithReturn) {
        return null;
    }

    @Override
    public final boolean matches(final BaseTicketMeta ticket) {
        return false;
    }

}
