/*
 * Represents a ticket that becomes valid later and renders a countdown text. The remaining time is
 * the end date minus the current server time; it is bucketed into days, hours or minutes and
 * wrapped in an outer valid-in string in the loading style. Header and header layout merge the
 * global part with the future-specific part. The status key is "future", and matches rejects every
 * meta.
 */
package de.rendavia.mticket.model.ticket.status;

import android.content.Context;

import de.rendavia.mticket.common.ServerTime;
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

public final class ValidInFutureStatus extends TicketStatus
{
	public ValidInFutureStatus( final Date begin, final Date end )
	{
		super( begin, end );
	}

	@Override
	public final ColoredText createView( final Context context )
	{
		ColoredText text = new ColoredText();

		// Needs a non-null end. The difference is in milliseconds and may be zero or negative;
		// such values reach the one-minute branch.
		final long duration = getEnd().getTime() - ServerTime.getServerTimeMillis();

		String validAfter;

		// 86400000 ms is one day. Example: 90000000 ms (25 h) is at least one day and below
		// 172800000 (two days), so the one-day text is used.
		if ( duration >= 86400000L )
		{
			if ( duration < 172800000L )
			{
				// 1 Tag
				validAfter = context.getString( R.string.tickeos_ticketstatus_valid_in_one_day );
			}
			else
			{
				// mehr als 1 Tag
				String days = String.valueOf( duration / 86400000L );
				// Days are floored: 200000000 / 86400000 = 2, so about 55.5 hours shows as 2 days.
				validAfter = context.getString( R.string.tickeos_ticketstatus_valid_in_days, days );
			}
		}
		else if ( duration >= 3600000L )
		{
			// Reached for one hour up to just under a day; below 7200000 ms (two hours) the
			// one-hour text is chosen.
			if ( duration < 7200000L )
			{
				// 1 Stunde
				validAfter = context.getString( R.string.tickeos_ticketstatus_valid_in_one_hour );
			}
			else
			{
				// Mehr als 1 Stunde
				String hours = String.valueOf( duration / 3600000L );
				// Hours are floored: 14000000 / 3600000 = 3, so 3 h 53 min shows as 3 hours.
				validAfter = context.getString( R.string.tickeos_ticketstatus_valid_in_hours, hours );
			}
		}
		else
		{
			// Anything under 120000 ms (two minutes), zero and negative values included, gives the
			// one-minute text.
			if ( duration < 120000L )
			{
				// 1 Minute
				validAfter = context.getString( R.string.tickeos_ticketstatus_validity_in_one_minute );
			}
			else
			{
				// Mehr als 1 Minute
				String minutes = String.valueOf( ( duration + 60000L - 1L ) / 60000L );
				// Minutes round up: 150000 ms gives (150000 + 59999) / 60000 = 3, so 2.5 minutes
				// shows as 3. The largest value here, 3599999 ms, gives 60.
				validAfter = context.getString( R.string.tickeos_ticketstatus_validity_in_minutes, minutes );
			}
		}

		// The bucket text becomes the format argument of the outer valid-in string.
		text.setText(
			context,
			context.getString( R.string.tickeos_ticketstatus_valid_in, validAfter ),
			R.attr.tickeos_ticket_status_text_loading
		);
		text.setColor( R.attr.tickeos_text_color_loading );

		return text;
	}

	@Override
	public final String getStatusKey()
	{
		return "future";
	}

	@Override
	public final TicketFrame createHeader( final TicketHeader header )
	{
		// Requires a non-null header; the global part goes to the merger first and the future
		// section second.
		return TicketHeaderMerger.merge( header.getGlobal(), header.getFuture() );
	}

	@Override
	public final TicketHeaderLayout createTicketMeta( final TicketHeaderWithReturn headerWithReturn )
	{
		return TicketHeaderLayoutMerger.mergeHeaderLayouts( headerWithReturn.getGlobal(), headerWithReturn.getFuture() );
	}

	@Override
	public final boolean matches( final BaseTicketMeta meta )
	{
		return false;
	}
}
