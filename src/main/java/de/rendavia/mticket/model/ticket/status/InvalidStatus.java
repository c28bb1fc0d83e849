/*
 * Represents an invalid ticket state that has a begin date and no end. It renders a fixed invalid
 * text resource in the disabled text style with the loading colour. It builds its header and
 * header layout by merging the global part with the invalid-specific part. Its status key is
 * "invalid", and matches rejects every meta.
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

public final class InvalidStatus extends TicketStatus
{
	public InvalidStatus( final Date begin )
	{
		super( begin, null );
	}

	@Override
	public final ColoredText createView( final Context context )
	{
		ColoredText text = new ColoredText();

		// The attribute passed here styles the text, and setColor below sets a separate colour
		// attribute; the two come from different groups in this status.
		text.setTextResource( context, R.string.tickeos_ticketstatus_invalid, R.attr.tickeos_ticket_status_text_disabled );
		text.setColor( R.attr.tickeos_text_color_loading );

		return text;
	}

	@Override
	public final String getStatusKey()
	{
		return "invalid";
	}

	@Override
	public final TicketFrame createHeader( final TicketHeader header )
	{
		// Requires a non-null header, because getGlobal and getInvalid are called directly; global
		// goes to the merger first and the invalid section second.
		return TicketHeaderMerger.merge( header.getGlobal(), header.getInvalid() );
	}

	@Override
	public final TicketHeaderLayout createTicketMeta( final TicketHeaderWithReturn headerWithReturn )
	{
		// Same merge order for the layout: the global layout first, then the invalid layout.
		return TicketHeaderLayoutMerger.mergeHeaderLayouts( headerWithReturn.getGlobal(), headerWithReturn.getInvalid() );
	}

	@Override
	public final boolean matches( final BaseTicketMeta meta )
	{
		return false;
	}
}
