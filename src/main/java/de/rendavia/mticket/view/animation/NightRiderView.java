/*
 * Base view that shows an indicator image and runs an endlessly repeating, linear animation on it.
 * Subclasses supply the animation through createAnimation() and its length through getDuration().
 * The indicator stays invisible until the view gets a non-zero size; 200 ms later
 * beginRiderAnimation() shows it and starts the animation, creating and configuring it on first
 * use.
 */
package de.rendavia.mticket.view.animation;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;

import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.model.ticket.Animation2;
import de.tickeos.mobile.android.R;

public abstract class NightRiderView
    extends LinearLayout
{

    private final Interpolator interpolator = new LinearInterpolator();
    private Drawable indicator;
    private Animation animation;
    private Animation2 ticket;
    private View riderLayout;
    private ImageView riderImage;

    public NightRiderView( Context context )
    {
        super( context );
        riderLayout = LayoutInflater.from( context ).inflate( R.layout.night_rider_layout, this );
        riderImage = (ImageView) riderLayout.findViewById( R.id.night_rider_img );
    }

    @Override
    public View getRootView()
    {
        return riderLayout;
    }

    public Animation2 getTicket()
    {
        return ticket;
    }

    protected final void setTicket( Animation2 ticket )
    {
        this.ticket = ticket;
    }

    public final void setIndicator( final Drawable indicator )
    {
        this.indicator = indicator;
        riderImage.setImageDrawable( indicator );
        riderImage.setVisibility( View.INVISIBLE );
    }

    public final Drawable getIndicator()
    {
        return indicator;
    }

    public final ImageView getRiderImage()
    {
        return riderImage;
    }

    /**
     * Only stores the animation for the rider image; it is never applied to this layout itself. A
     * stored animation is started as given, without applyAnimationParams().
     */
    @Override
    public void setAnimation( final Animation animation )
    {
        this.animation = animation;
    }

    /**
     * Ignores null. Sets the subclass duration, infinite repetition and linear timing, so the
     * indicator moves at a constant speed without pausing.
     */
    protected void applyAnimationParams( final Animation animation )
    {
        if ( animation != null )
        {
            LogCat.v( "AnimationView", "applyAnimationParams" );
            animation.setDuration( getDuration() );
            animation.setRepeatCount( Animation.INFINITE );
            animation.setInterpolator( interpolator );
        }
    }

    @Override
    protected void onSizeChanged( final int w, final int h, final int oldw, final int oldh )
    {
        super.onSizeChanged( w, h, oldw, oldh );

        // A zero size starts nothing. Each change to a positive size schedules another start;
        // beginRiderAnimation() clears the running animation first, so it restarts instead of
        // stacking.
        if ( w > 0 && h > 0 )
        {
            new Handler().postDelayed( new Runnable()
            {
                @Override
                public void run()
                {
                    LogCat.v( "AnimationView", "Handler startAnimationView postDelayed" );
                    beginRiderAnimation();
                }
            }, 200 );
        }
    }

    public final void beginRiderAnimation()
    {
        LogCat.v( "AnimationView", "startAnimationView" );

        riderImage.setVisibility( View.VISIBLE );
        riderImage.clearAnimation();
        LogCat.v( "AnimationView", "getViewAnimation()" );
        // Created only once; later calls reuse the same animation object.
        if ( animation == null )
        {
            animation = createAnimation();
            applyAnimationParams( animation );
        }
        riderImage.startAnimation( animation );
    }

    protected abstract long getDuration();

    public abstract Animation createAnimation();
}
