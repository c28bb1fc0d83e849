/*
 * Shows a count-up for a ticket security element: the time elapsed since a start time. For a copy,
 * limitMillis is taken from the countdown seconds and blinking is enabled; refresh() then shows
 * that fixed duration instead of running time. isFinished() always returns false, so the count
 * never ends by itself.
 */
package de.rendavia.mticket.view.animation;

import android.content.Context;
import android.view.Gravity;

import de.rendavia.mticket.model.ticket.BaseTicketMeta;
import de.rendavia.mticket.model.ticket.TicketHeaderContentCountupSecurity;
import de.rendavia.mticket.model.ticket.TicketTemplate;

public final class TicketCountdownView
    extends CountView
{
    private long elapsedMillis = -1;
    /**
     * -1 means no limit. Any value from 0 up marks the copy case, which centerIfLimited() and
     * refresh() test for.
     */
    private long limitMillis = -1;
    private long startTimeMillis;

    public TicketCountdownView( final Context context,
                                final TicketHeaderContentCountupSecurity security,
                                final int seconds,
                                final long startTimeMillis,
                                final CountdownListener listener )
    {
        super( context, security, listener );

        if ( security.isCopy() )
        {
            // Multiplying by the long 1000L avoids int overflow for large second counts.
            limitMillis = seconds * 1000L;
            enableBlinking();
        }

        this.startTimeMillis = startTimeMillis;
    }

    public TicketCountdownView( final Context context, final TicketHeaderContentCountupSecurity security, final TicketTemplate ticketTemplate, final BaseTicketMeta ticketMeta )
    {
        super( context, security );

        if ( security.isCopy() )
        {
            limitMillis = ticketTemplate.getContent().getCountdown().getSeconds() * 1000L;
            enableBlinking();
        }

        int startTimeSeconds = ticketTemplate.getContent().getCountdown().getSeconds();
        // The start time is the begin of the ticket state, derived from the metadata and the same
        // countdown seconds.
        startTimeMillis = ticketMeta.getTicketState( getContext(), startTimeSeconds ).getBegin().getTime();
    }

    public final void centerIfLimited()
    {
        if ( limitMillis > -1 )
        {
            setGravity( Gravity.CENTER );
        }
    }

    @Override
    protected final String getDisplayText()
    {
        return formatDuration( getCurrentText(), elapsedMillis );
    }

    @Override
    protected final long getRemainingMillis()
    {
        return elapsedMillis;
    }

    @Override
    protected final void refresh()
    {
        if ( limitMillis > -1 )
        {
            elapsedMillis = limitMillis;
        }
        else
        {
            long timeNowMillis = System.currentTimeMillis();
            // Example: started at 1 000 ms and now 61 000 ms gives 60 000 ms. getRemainingMillis()
            // returns this elapsed value.
            elapsedMillis = timeNowMillis - startTimeMillis;
        }
    }

    @Override
    protected final boolean isFinished()
    {
        return false;
    }
}
