/*
 * Rotates the indicator in full circles about the centre of its parent, taking direction and speed
 * from a CircularAnimation. bindTicket() must run before the animation is created, because
 * createAnimation() and getDuration() cast the stored ticket.
 */
package de.rendavia.mticket.view.animation;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;

import de.rendavia.mticket.model.ticket.CircularAnimation;

public final class RotatingRiderView
    extends NightRiderView
{

    public RotatingRiderView( Context context )
    {
        super( context );
    }

    public final void bindTicket( CircularAnimation animation, Drawable indicator )
    {
        setTicket( animation );
        setIndicator( indicator );
    }

    @Override
    public final Animation createAnimation()
    {
        // isSwitched reverses the rotation, running from 360 down to 0 degrees.
        if ( ( (CircularAnimation) getTicket() ).isSwitched() )
        {
            return new RotateAnimation( 360, 0, Animation.RELATIVE_TO_PARENT, 0.5f, Animation.RELATIVE_TO_PARENT, 0.5f );
        }
        return new RotateAnimation( 0, 360, Animation.RELATIVE_TO_PARENT, 0.5f, Animation.RELATIVE_TO_PARENT, 0.5f );
    }

    @Override
    protected final long getDuration()
    {
        // One turn takes 360 / speed seconds, e.g. speed 90 gives 4 * 1000 = 4000 ms per rotation.
        return 360 / ( (CircularAnimation) getTicket() ).getSpeed() * 1000;
    }
}
