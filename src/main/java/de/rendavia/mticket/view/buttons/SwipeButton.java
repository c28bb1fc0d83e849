/*
 * Swipe-to-confirm control: a thumb the user drags across the button, with a text area beside it.
 * Dragging sets the thumb width from the finger position. Releasing past 80 % of the button width
 * grows the thumb to full width and calls the SwipeListener; otherwise it shrinks back to its 64
 * dp base. Tapping the text nudges the thumb out as a hint until the finger lifts. Every width
 * animation goes through animateThumb(), which keeps one animator at a time and records the target
 * in expanded and fullSwipe for its update listener.
 */
package de.rendavia.mticket.view.buttons;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;

import de.rendavia.mticket.backend.BackendManager;
import de.tickeos.mobile.android.R;

public class SwipeButton
    extends RelativeLayout
    implements View.OnTouchListener
{
    public interface SwipeListener
    {
        void onSwiped();
    }

    private LinearLayout thumb;
    private TextView sliderText;

    /**
     * Pixels per dp. Every size here is given in dp and multiplied by this, e.g. 64 dp is 128 px
     * at density 2.
     */
    private float density = getResources().getDisplayMetrics().density;
    private SwipeListener swipeListener = null;
    private ValueAnimator animator = null;
    /**
     * Target state of the current or last animation. The update listener reads it, and
     * animateThumb() uses it to skip repeated requests for the same state.
     */
    private boolean expanded = false;
    private boolean fullSwipe = false;

    public SwipeButton( Context context )
    {
        super( context );
        setupViews();
    }

    public SwipeButton( Context context, AttributeSet attrs )
    {
        super( context, attrs );
        setupViews();
    }

    public SwipeButton( Context context, AttributeSet attrs, int defStyle )
    {
        super( context, attrs, defStyle );
        setupViews();
    }

    private void setupViews()
    {
        final int sdk = android.os.Build.VERSION.SDK_INT;

        View inflatedView = inflate( getContext(), R.layout.tickeos_swipe_button, this );

        thumb = (LinearLayout) inflatedView.findViewById( R.id.thumb );
        sliderText = (TextView) inflatedView.findViewById( R.id.sliderText );

        thumb.setOnTouchListener( this );
        sliderText.setOnTouchListener( this );

        // When the backend asks for mixed-case text, caps are turned off on every API level that
        // has setAllCaps. Otherwise they are turned off only from Lollipop through N_MR1.
        if ( BackendManager.getActiveBackend().hasButtonTextNotAllCaps() )
        {
            if ( sdk >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH )
            {
                sliderText.setAllCaps( false );
            }
        }
        else
        {
            if ( sdk >= android.os.Build.VERSION_CODES.LOLLIPOP && sdk <= android.os.Build.VERSION_CODES.N_MR1 )
            {
                sliderText.setAllCaps( false );
            }
        }
    }

    @Override
    public boolean onTouch( View v, MotionEvent event )
    {
        // A disabled button, for example while a payment runs, neither moves nor swipes.
        if ( !isEnabled() )
        {
            return false;
        }

        final int sdk = android.os.Build.VERSION.SDK_INT;
        final int id = v.getId();

        switch ( id )
        {
            case R.id.thumb:
                switch ( event.getAction() )
                {
                    case MotionEvent.ACTION_DOWN:
                        if ( sdk >= android.os.Build.VERSION_CODES.LOLLIPOP )
                        {
                            // Raised while held and lowered to 2 dp on release or cancel;
                            // elevation exists only from Lollipop on.
                            thumb.setElevation( 6.0F * density );
                        }
                        break;

                    case MotionEvent.ACTION_MOVE:
                        ViewGroup.LayoutParams params = thumb.getLayoutParams();
                        // getRawX is the finger's screen x, so the thumb's right edge follows the
                        // finger, e.g. at density 2 and x 300 the width is 128 + 300 = 428 px.
                        params.width =
                            Math.round( 64.0F * density ) + Math.round( event.getRawX() );
                        thumb.setLayoutParams( params );
                        break;

                    case MotionEvent.ACTION_UP:
                        if ( sdk >= android.os.Build.VERSION_CODES.LOLLIPOP )
                        {
                            thumb.setElevation( 2.0F * density );
                        }
                        // On a 1000 px button, a thumb wider than 800 px counts as swiped. The
                        // listener is called right after the expand animation starts, not when it
                        // ends.
                        if ( thumb.getWidth() > 0.8F * getWidth() )
                        {
                            animateThumb( true, false );
                            if ( swipeListener != null )
                            {
                                swipeListener.onSwiped();
                            }
                        }
                        else
                        {
                            animateThumb( false, false );
                        }
                        break;

                    case MotionEvent.ACTION_CANCEL:
                        if ( sdk >= android.os.Build.VERSION_CODES.LOLLIPOP )
                        {
                            thumb.setElevation( 2.0F * density );
                        }
                        // A cancelled gesture never calls the listener.
                        animateThumb( false, false );
                        break;

                }
                break;

            case R.id.sliderText:
                if ( event.getAction() == MotionEvent.ACTION_DOWN )
                {
                    // Returning true claims the gesture, so the matching ACTION_UP also reaches
                    // this listener and collapses the hint.
                    animateThumb( true, true );
                    return true;
                }
                else if ( event.getAction() == MotionEvent.ACTION_UP )
                {
                    animateThumb( false, false );
                }
                break;
        }

        return false;
    }

    private void animateThumb( final boolean expand, final boolean swipe )
    {
        // A repeat request for the state already being animated is ignored. Once the animator ends
        // the field is null, so the same state can be requested again.
        if ( expand == expanded && animator != null )
        {
            return;
        }

        fullSwipe = swipe;
        expanded = expand;

        // Distance left to the right edge, used to grow the thumb from its current width to the
        // full button width.
        final float to = getWidth() - thumb.getWidth();

        if ( animator != null )
        {
            // Cancelling fires the old animator's cancel listener, which nulls the field, before
            // the new animator is assigned below.
            animator.cancel();
        }
        DecelerateInterpolator interpolator = new DecelerateInterpolator( 2.6f );
        if ( expand )
        {
            if ( swipe )
            {
                animator = ValueAnimator.ofFloat( 0.0F, Math.round( 64.0F * density * 1.5F ) );
            }
            else
            {
                animator = ValueAnimator.ofFloat( thumb.getWidth(), thumb.getWidth() + to );
            }
        }
        else
        {
            animator = ValueAnimator.ofFloat( Math.round( density * thumb.getWidth() ), 0 );
        }

        long animTime = 500;
        animator.setDuration( animTime );
        animator.setInterpolator( interpolator );
        animator.addUpdateListener( new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate( ValueAnimator valueAnimator )
            {
                ViewGroup.LayoutParams params = thumb.getLayoutParams();
                if ( expanded )
                {
                    if ( fullSwipe )
                    {
                        // The hint jumps straight to 96 dp (64 × 1.5) on every frame; the animated
                        // value is not used here.
                        params.width = Math.round( 64.0F * density * 1.5F );
                    }
                    else
                    {
                        // The thumb grows from its width to the whole button.
                        params.width = Math.round( (Float) valueAnimator.getAnimatedValue() );
                    }
                }
                else
                {
                    // Collapsing ignores the animated value too. Each frame removes 10 dp until
                    // the width reaches 64 dp, e.g. from 428 px at density 2 it takes 15 frames of
                    // 20 px.
                    if ( params.width > Math.round( 64.0F * density ) )
                    {
                        params.width -= Math.round( 10.0F * density );
                    }
                    else
                    {
                        params.width = Math.round( 64.0F * density );
                    }
                }
                thumb.setLayoutParams( params );
            }
        } );
        animator.addListener( new Animator.AnimatorListener()
        {
            @Override
            public void onAnimationStart( Animator animator )
            {
            }

            @Override
            public void onAnimationEnd( Animator animator )
            {
                // Clearing the reference lets the next animateThumb() call start, even for the
                // same state.
                SwipeButton.this.animator = null;
            }

            @Override
            public void onAnimationCancel( Animator animator )
            {
                SwipeButton.this.animator = null;
            }

            @Override
            public void onAnimationRepeat( Animator animator )
            {
            }
        } );
        animator.start();
    }

    public final void setSliderText( final SpannableStringBuilder sliderText )
    {
        this.sliderText.setText( sliderText );
    }

    public final void setSliderTextColor( @ColorInt final int textColor )
    {
        sliderText.setTextColor( textColor );
    }

    public final void setSliderIcon( Drawable sliderIcon )
    {
        if ( sliderIcon != null )
        {
            // Leaves 90 dp on the left for the thumb and puts the icon at the end of the text. A
            // null icon keeps the current padding and drawables.
            sliderText.setPadding( Math.round( density * 90f ), 0, Math.round( density * 10f ), 0 );
            sliderText.setCompoundDrawables( null, null, sliderIcon, null );
        }
    }

    @Override
    public void setEnabled( boolean enabled )
    {
        // Collapses the thumb before changing the enabled state, so the thumb never stays expanded
        // through an enable or disable.
        animateThumb( false, false );
        super.setEnabled( enabled );
    }

    public final void setSwipeListener( SwipeListener swipeListener )
    {
        this.swipeListener = swipeListener;
    }

    public final void reset()
    {
        animateThumb( false, false );
    }
}
