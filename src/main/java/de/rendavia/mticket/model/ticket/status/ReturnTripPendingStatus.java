/*
 * Represents a ticket whose return trip is not activated yet; it carries both a begin and an end
 * date. Its header is the global header unchanged, while its header layout merges the global
 * layout with the return-trip-pending layout. Its status key is "return_trip_activation_pending".
 * Of the statuses shown, it is the only one whose matches can return true.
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
import de.tickeos.mobile.android.R;

import java.util.Date;

public final class ReturnTripPendingStatus extends TicketStatus
{
	public ReturnTripPendingStatus( final Date begin, final Date end )
	{
		super( begin, end );
	}

	@Override
	public final ColoredText createView( final Context context )
	{
		ColoredText text = new ColoredText();

		text.setTextResource( context, R.string.tickeos_ticketstatus_return_trip_activation_pending, R.attr.tickeos_ticket_status_text_loading );
		text.setColor( R.attr.tickeos_text_color_loading );

		return text;
	}

	@Override
	public final String getStatusKey()
	{
		return "return_trip_activation_pending";
	}

	@Override
	public final TicketFrame createHeader( final TicketHeader header )
	{
		// Takes the global frame as it is, with no merge, unlike InvalidStatus and
		// ValidInFutureStatus; header must not be null.
		return header.getGlobal();
	}

	@Override
	public final TicketHeaderLayout createTicketMeta( final TicketHeaderWithReturn headerWithReturn )
	{
		return TicketHeaderLayoutMerger.mergeHeaderLayouts(
			headerWithReturn.getGlobal(),
            headerWithReturn.getReturnTripActivationPending()
		);
	}

	@Override
	public final boolean matches( final BaseTicketMeta meta )
	{
		// A null meta gives false. Example: hasActivation true and isReturnTripActivated false
		// give true, while an activated return trip or a meta without activation gives false.
		return meta != null && meta.hasActivation() && !meta.isReturnTripActivated();
	}
}
