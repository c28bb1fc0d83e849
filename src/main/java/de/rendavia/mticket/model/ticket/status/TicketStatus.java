/*
 * Base for ticket states: it stores an optional begin and end date and declares the hooks that
 * each state implements. Those hooks produce the status text, status key, header frame and header
 * layout, plus a test against ticket metadata. Subclasses pass null for dates they lack, so hasEnd
 * tells whether getEnd returns a value.
 */
package de.rendavia.mticket.model.ticket.status;

import android.content.Context;

import de.rendavia.mticket.fragment.ticketlist.ColoredText;
import de.rendavia.mticket.model.ticket.BaseTicketMeta;
import de.rendavia.mticket.model.ticket.TicketFrame;
import de.rendavia.mticket.model.ticket.TicketHeader;
import de.rendavia.mticket.model.ticket.TicketHeaderLayout;
import de.rendavia.mticket.model.ticket.TicketHeaderWithReturn;

import java.util.Date;

public abstract class TicketStatus
{
	/**
	 * Both dates are fixed at construction and may be null; UnknownStatus passes null for both.
	 */
	private final Date begin;
	private final Date end;

	public TicketStatus( final Date begin, final Date end )
	{
		this.begin = begin;
		this.end = end;
	}

	public abstract ColoredText createView( Context context );

	public abstract String getStatusKey();

	public abstract TicketFrame createHeader( TicketHeader header );

	public abstract TicketHeaderLayout createTicketMeta( TicketHeaderWithReturn headerWithReturn );

	public abstract boolean matches( BaseTicketMeta meta );

	public final Date getBegin()
	{
		return begin;
	}

	public final boolean hasEnd()
	{
		return end != null;
	}

	public final Date getEnd()
	{
		return end;
	}

	@Override
	public String toString()
	{
		// Example output for a LoadingStatus: LoadingStatus {begin=<Date.toString text>,
		// end=null}, with a null date printed as null.
		return getClass().getSimpleName() + " {begin=" + begin + ", end=" + end + '}';
	}
}
