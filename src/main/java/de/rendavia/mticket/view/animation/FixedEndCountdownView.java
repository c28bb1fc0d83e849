/*
 * Counts down to a fixed wall-clock end time for a countdown security element. refresh()
 * recomputes the remaining time from the system clock. getDisplayText() and getRemainingMillis()
 * report that stored value, so they show the last refresh rather than the current instant.
 */
package de.rendavia.mticket.view.animation;

import android.content.Context;

import de.rendavia.mticket.model.ticket.CountdownSecurityMethod;

public final class FixedEndCountdownView
    extends CountView
{
    private long endTimeMillis;
    /**
     * Stays -1 until the first refresh(). Once the end time passes it goes negative, e.g. end 10
     * 000 ms and now 12 000 ms gives -2000.
     */
    private long remainingMillis = -1;

    public FixedEndCountdownView( final Context context, final CountdownSecurityMethod security, final long endTimeMillis )
    {
        super( context, security );
        this.endTimeMillis = endTimeMillis;
    }

    public FixedEndCountdownView( final Context context, final CountdownSecurityMethod security, final long endTimeMillis, final CountdownListener listener )
    {
        super( context, security, listener );
        this.endTimeMillis = endTimeMillis;
    }

    @Override
    protected final String getDisplayText()
    {
        return formatDuration( getCurrentText(), remainingMillis );
    }

    @Override
    protected final long getRemainingMillis()
    {
        return remainingMillis;
    }

    @Override
    protected final void refresh()
    {
        long timeNowMillis = System.currentTimeMillis();
        remainingMillis = endTimeMillis - timeNowMillis;
    }

    @Override
    protected final boolean isFinished()
    {
        // Reads the clock again instead of using remainingMillis, so it can report finished before
        // refresh() has ever run.
        return ( endTimeMillis <= System.currentTimeMillis() );
    }
}
