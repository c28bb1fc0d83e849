/*
 * Slides an image sideways as the device tilts, using the accelerometer. onSensorChanged stores
 * the latest reading in tilt, and a scheduled tick every periodMs launches a TiltUpdateTask. That
 * task works in the background to turn tilt into a damped, clamped position and velocity, then on
 * the UI thread sets the position as the width of marginView, which shifts the image. A global
 * layout listener measures the view and image once, derives the movement limits and sets margins
 * on parentLayout; until both widths are positive every tick does nothing. setup() and release()
 * start and stop sensing and ticking as the window is shown or hidden.
 */
package de.rendavia.mticket.view.animation;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import de.rendavia.mticket.view.Callback;
import de.tickeos.mobile.android.R;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class GyroscopeView
    extends FrameLayout
    implements SensorEventListener, Callback
{
    private View inflatedView;
    private LinearLayout parentLayout;
    private FrameLayout marginView;
    private ImageView gyroscopeImage;
    private SensorManager sensorManager;
    private Sensor sensor;
    private ViewTreeObserver viewTreeObserver;

    private int viewWidth;
    private int imageWidth;
    private int minOffset;
    private int maxOffset;

    /**
     * Tick interval in milliseconds; at 30 ms the position updates about 33 times per second.
     */
    private int periodMs = 30;
    /**
     * Divisor in the position step. The previous velocity is kept whole while the tilt adds only a
     * tenth, so a tilt of 5 from rest moves 0.5 px per tick.
     */
    private float smoothing = 10.0f;
    private float maxVelocity = 30.0f;
    /**
     * Half of maxVelocity, i.e. 15; tilt is damped only when moving faster than this.
     */
    private float deadZone = maxVelocity / 2;

    private float damping = 1.0f;

    private float previousPosition;
    private float position;
    private float previousVelocity;
    private float velocity;
    private float tilt;
    private float tiltInput;

    private long initialDelayMs = 200;
    private boolean stopped;

    private Drawable drawable;

    private ScheduledExecutorService scheduler;
    /**
     * Checked by the tick and by TiltUpdateTask to decide when to end the repeating run.
     */
    public ScheduledFuture<?> scheduledTask;

    public GyroscopeView( Context context, Drawable drawable )
    {
        super( context );
        this.drawable = drawable;
        ViewGroup.LayoutParams params = new FrameLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT );
        setLayoutParams( params );
        setup();
    }

    /**
     * Runs from the constructor and again each time the window becomes visible. The layout is
     * inflated only the first time, but the sensor registration and a new scheduler are set up on
     * every call.
     */
    private void setup()
    {
        if ( inflatedView == null )
        {
            LayoutInflater inflater = LayoutInflater.from( getContext() );
            inflatedView = inflater.inflate( R.layout.tickeos_security_element_gyroscope, this );
        }
        gyroscopeImage = (ImageView) inflatedView.findViewById( R.id.tickeos_gyroscope_image );
        gyroscopeImage.setImageDrawable( drawable );
        viewTreeObserver = gyroscopeImage.getViewTreeObserver();
        if ( viewTreeObserver.isAlive() )
        {
            viewTreeObserver.addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener()
            {
                @Override
                public void onGlobalLayout()
                {
                    // Widths are measured only once; later layout passes return here so the
                    // margins are not reset.
                    if ( imageWidth > 0 && viewWidth > 0 )
                    {
                        return;
                    }

                    viewWidth = inflatedView.getWidth();
                    imageWidth = gyroscopeImage.getWidth();

                    if ( imageWidth <= 0 || viewWidth <= 0 )
                    {
                        return;
                    }

                    // Example: an image of 200 px in a view of 1000 px gives minOffset -150 and
                    // maxOffset 1100. The negative margin on both sides widens parentLayout beyond
                    // the view edges.
                    minOffset = -imageWidth + 50;
                    maxOffset = viewWidth + imageWidth - 100;

                    ViewGroup.MarginLayoutParams mlp =
                        (ViewGroup.MarginLayoutParams) parentLayout.getLayoutParams();
                    mlp.setMargins( minOffset, 0, minOffset, 0 );      // left , top, right, bottom
                    parentLayout.invalidate();
                }
            } );
        }

        // The listener above only reads parentLayout on a later layout pass, by which time this
        // assignment has run.
        parentLayout = (LinearLayout) findViewById( R.id.parent_view_linear );
        marginView = (FrameLayout) inflatedView.findViewById( R.id.marginView );

        stopped = false;

        registerSensor();

        // Shutting down the previous scheduler keeps repeated setup() calls from leaving an extra
        // executor ticking; under the default ScheduledThreadPoolExecutor policy its periodic task
        // stops as well.
        if ( scheduler != null )
        {
            scheduler.shutdown();
        }
        scheduler = Executors.newScheduledThreadPool( 0 );
        scheduledTask = scheduler.scheduleAtFixedRate( new Runnable()
        {

            @Override
            public void run()
            {
                if ( !stopped )
                {
                    new TiltUpdateTask().execute();
                }
                else
                {
                    if ( scheduledTask != null )
                    {
                        // ScheduledExecutorService does not run a periodic task again after it
                        // throws, so throwing here ends the schedule once stopped is set.
                        throw new RuntimeException( "This Exception cancels the ScheduledFuture" );
                    }
                }
            }

        }, initialDelayMs, periodMs, TimeUnit.MILLISECONDS );
    }

    @Override
    protected void onWindowVisibilityChanged( int visibility )
    {
        super.onWindowVisibilityChanged( visibility );
        // Visible restarts sensing and ticking; any other visibility releases them so nothing runs
        // while hidden.
        if ( visibility == View.VISIBLE )
        {
            setup();
        }
        else
        {
            release();
        }
    }

    private void registerSensor()
    {
        sensorManager = (SensorManager) getContext().getSystemService( Context.SENSOR_SERVICE );
        sensor = sensorManager.getDefaultSensor( Sensor.TYPE_ACCELEROMETER );
        sensorManager.registerListener( this, sensor, SensorManager.SENSOR_DELAY_GAME );

    }

    private void unregisterSensor()
    {
        if ( sensorManager != null )
        {
            sensorManager.unregisterListener( this );
        }
    }

    @Override
    public void onAccuracyChanged( Sensor sensor, int i )
    {
    }

    @Override
    public void onSensorChanged( SensorEvent event )
    {
        if ( event.sensor.getType() != Sensor.TYPE_ACCELEROMETER )
        {
            return;
        }
        // values[0] is acceleration along the device X axis; the sign is flipped so that tilt
        // points the way the image should move.
        tilt = -event.values[0];
    }

    @Override
    public final void release()
    {
        // The sensor goes first so no new tilt arrives, then the periodic task and the scheduler.
        // stopped is set last; any TiltUpdateTask still queued then cancels the schedule and
        // returns false.
        unregisterSensor();
        if ( scheduledTask != null && !scheduledTask.isCancelled() )
        {
            scheduledTask.cancel( false );
        }
        if ( scheduler != null )
        {
            scheduler.shutdown();
        }

        // Immediately stop the AsyncTask (runs in background) from running
        stopped = true;
        viewTreeObserver = null;
    }

    private final class TiltUpdateTask
        extends AsyncTask
    {
        @Override
        protected Object doInBackground( Object[] objects )
        {
            if ( stopped )
            {
                if ( scheduledTask != null )
                {
                    scheduledTask.cancel( false );
                }
                return false;
            }
            if ( imageWidth <= 0 || viewWidth <= 0 )
            {
                return false;
            }

            tiltInput = tilt;

            // Damping example: previousVelocity 20 exceeds the dead zone of 15, so a
            // same-direction tilt of 5 is scaled by 1 - 20/30 = 0.33 to about 1.67. Pushing
            // further therefore barely accelerates, while tilt against the motion is applied in
            // full.
            if ( Math.abs( previousVelocity ) > deadZone )
            { // we are already moving
                if ( previousVelocity * tiltInput > 0 )
                { // tilt and velocity are same direction (both negative or both positive)
                    damping = (float) ( 1.0 - Math.abs( previousVelocity ) / maxVelocity );
                    tiltInput *= damping;
                }
            }

            // Continuing the example from position 0: 0 + (20 * 10 + 1.67) / 10 = 20.17, which is
            // then clamped to the offset range.
            position = previousPosition + ( previousVelocity * smoothing + tiltInput ) / smoothing;

            if ( position < minOffset )
            {
                position = minOffset;
            }
            if ( position > maxOffset )
            {
                position = maxOffset;
            }

            // Velocity is the distance actually travelled after clamping, so reaching a bound
            // stops the motion; it is also capped at ±30.
            velocity = position - previousPosition;
            if ( velocity > maxVelocity )
            {
                velocity = maxVelocity;
            }
            else
            {
                if ( velocity < -maxVelocity )
                {
                    velocity = -maxVelocity;
                }
            }
            previousPosition = position;
            previousVelocity = velocity;
            return true;
        }

        @Override
        protected void onPostExecute( Object o )
        {
            // Runs on the UI thread, so the layout change happens there. A false result (stopped,
            // or not yet measured) leaves the view untouched.
            if ( (Boolean) o )
            {
                marginView.getLayoutParams().width = (int) position;
                marginView.requestLayout();
            }
        }
    }
}
