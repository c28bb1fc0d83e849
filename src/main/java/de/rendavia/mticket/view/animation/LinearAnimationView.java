package de.rendavia.mticket.view.animation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import de.rendavia.mticket.common.GraphicUtils;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.model.ticket.LinearAnimation;

/**
 * This <code>LinearAnimationView</code> class provides methods that runs the r_linear_*-LinearAnimation.
 *
 */
public final class LinearAnimationView extends NightRiderView implements Animation.AnimationListener {
    private boolean mForward = true;

    /**
     * Creates a new instance of this class.
     *
     * @param context Surrounding Activity-context
     */
    public LinearAnimationView(final Context context) {
        super(context);
    }

    /**
     * Sets the Tick and Indicator to the Class.
     *
     * @param tick      {@link LinearAnimation} Tick
     * @param indicator Indicator
     */
    public final void setup(LinearAnimation tick, Drawable indicator) {
        super.setTicket(tick);
        setIndicator(indicator);
    }

    /**
     * Sets the repeat mode of the Animation and registers this view as its listener.
     */
    @Override
    protected final void applyAnimationParams(Animation animation) {
        super.applyAnimationParams(animation);
        LogCat.v("LinearAnimationView", "applyAnimationParams");
        // The "repeat" mode restarts from the start edge; any other mode, including
        // "repeat_mirrored", runs the animation back and forth.
        if (((LinearAnimation) super.getTicket()).getMode().equals("repeat")) {
            animation.setRepeatMode(Animation.RESTART);
        } else {
            animation.setRepeatMode(Animation.REVERSE);
        }

        animation.setAnimationListener(this);
    }

    /**
     * Creates the Animation to visualize the r_linear_* TickAnimation.
     *
     * @return The Animation to visualize the TickAnimation
     */
    @Override
    public final Animation createAnimation() {
        LogCat.v("LinearAnimationView", "createAnimation()");

        // Scale Indicator before Animation is calculated and shown
        scaleDrawable();

        /*
         * Note: As we will just translate the animation - we have to deal with
         * values relative to the parent.
         *
         * @see android.view.animation.TranslateAnimation#TranslateAnimation(int fromXType, float fromXValue, int toXType, float toXValue, int fromYType, float fromYValue, int toYType, float toYValue)
         */

        TranslateAnimation pListener = null;

        // The travel distance is the root view's size along the animation axis, so results are
        // zero until layout has given the root a size.
        float pViewSize = getAxisSize(getRootView());
        float fromPercentage = 0.0f;

        // if indicator is invisible we set the invisible step to 0
        Drawable indicator = getRiderImage().getDrawable();
        float indicatorSize = 0;
        if (indicator != null) {
            indicatorSize = ((LinearAnimation) super.getTicket()).getDirection().equals("horizontal") ? indicator.getIntrinsicWidth() : indicator.getIntrinsicHeight();
        }

        // Starting at minus the indicator's share of the parent puts the indicator just outside
        // the leading edge. Example: a 50 px indicator on a 500 px root gives -0.1. With a
        // zero-sized root this division gives infinity or NaN.
        fromPercentage = -(indicatorSize / pViewSize);

        if (((LinearAnimation) super.getTicket()).getDirection().equals("horizontal")) {
            // Switched animations run from the far edge (1.0) back to the off-screen start
            // position.
            if (((LinearAnimation) super.getTicket()).isSwitched()) {
                pListener = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT, fromPercentage, Animation.RELATIVE_TO_PARENT,
                        0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
            } else {
                pListener = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, fromPercentage, Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT,
                        0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
            }
        } else {
            if (((LinearAnimation) super.getTicket()).isSwitched()) {
                pListener = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 1.0f,
                        Animation.RELATIVE_TO_PARENT, fromPercentage);
            } else {
                pListener = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, fromPercentage,
                        Animation.RELATIVE_TO_PARENT, 1.0f);
            }
        }
        return pListener;
    }

    /**
     * Scales the indicator to the size of this view along the cross axis, keeping its aspect ratio.
     */
    private void scaleDrawable() {
        LogCat.v("LinearAnimationView", "scaleDrawable()");
        Drawable drawable = getRiderImage().getDrawable();
        if (drawable != null) {
            // Aspect ratio is width over height; the main-axis size is derived from the cross-axis
            // view size to keep it.
            float ratio = (float) drawable.getIntrinsicWidth() / drawable.getIntrinsicHeight();
            int height;
            int width;
            if (((LinearAnimation) super.getTicket()).getDirection().equals("horizontal")) {
                height = getHeight();
                width = (int) (height * ratio);
            } else {
                width = getWidth();
                height = (int) (width / ratio);
            }
            // Skips scaling before layout, when getWidth or getHeight is still 0.
            if (width > 0 && height > 0) {
                LogCat.v("LinearAnimationView", "scaleDrawable() new Size: " + width + " x " + height + " Pixel (WxH)");
                // Bitmap-backed indicators are scaled; any other Drawable type is rendered
                // straight into a bitmap of the new size.
                Bitmap bitmap;
                if (drawable instanceof BitmapDrawable) {
                    bitmap = Bitmap.createScaledBitmap(((BitmapDrawable) drawable).getBitmap(), width, height, true);
                } else {
                    bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);
                    drawable.setBounds(0, 0, width, height);
                    drawable.draw(canvas);
                }
                setIndicator(new BitmapDrawable(getResources(), bitmap));
            }
        }
    }

    /**
     * @see NightRiderView#getDuration()
     * @return The Duration in millis.
     */
    @Override
    protected final long getDuration() {
        float distance = getAxisSize(getRootView());
        float speed = GraphicUtils.dpToPx(((LinearAnimation) super.getTicket()).getSpeed(), getContext());

        LogCat.v("LinearAnimationView", "getAnimationDuration() distance: " + distance + " Pixel   => dip: ");

        // time in milliseconds
        float dif = (distance / speed);
        LogCat.v("LinearAnimationView", "getAnimationDuration() dif: " + dif);
        int time = (int) (dif * (1000.0f));
        LogCat.v("LinearAnimationView", "getAnimationDuration() calculated Duration: " + (time));

        return time;
    }

    private int getAxisSize(View pFlip) {

        return ((LinearAnimation) super.getTicket()).getDirection().equals("horizontal") ? pFlip.getWidth() : pFlip.getHeight();
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        LogCat.v("LinearAnimationView", " onAnimationEnd");
    }

    // we need to create the mirrored image
    private Drawable firstFrame;
    private Drawable mirroredFrame;

    @Override
    public void onAnimationRepeat(Animation animation) {
        if (((LinearAnimation) super.getTicket()).getMode().equals("repeat_mirrored")) {
            LogCat.v("LinearAnimationView", " onAnimationRepeat mirroring now");
            // The mirrored bitmap is built once on the first repeat and reused, so later indicator
            // changes are not reflected.
            if ((firstFrame == null) && (mirroredFrame == null)) {
                firstFrame = getIndicator();

                final Drawable indicator = getIndicator();
                Bitmap src = null;
                if (indicator instanceof BitmapDrawable) {
                    src = ((BitmapDrawable) indicator).getBitmap();
                } else {
                    // Non-bitmap drawables are rendered into a new bitmap at their intrinsic size
                    // before mirroring.
                    src = Bitmap.createBitmap(indicator.getIntrinsicWidth(), indicator.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(src);
                    indicator.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                    indicator.draw(canvas);
                }

                Matrix matrix = new Matrix();
                // The flip is across the axis of motion: vertical travel flips top-to-bottom,
                // horizontal travel flips left-to-right.
                if (!((LinearAnimation) super.getTicket()).getDirection().equals("horizontal")) {
                    matrix.preScale(1.0f, -1.0f);
                } else {
                    matrix.preScale(-1.0f, 1.0f);
                }
                Bitmap mirror = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, false);
                mirroredFrame = new BitmapDrawable(getResources(), mirror);
            }

            // toggle frames
            mForward = !mForward;
            if (mForward) {
                // mForward = true, so set the first frame
                setIndicator(firstFrame);
            } else {
                setIndicator(mirroredFrame);
            }
        }
    }

    @Override
    public void onAnimationStart(Animation animation) {
        LogCat.v("LinearAnimationView", " onAnimationStart");
    }
}
