/*
 * Draws an analog clock face from four drawables, with the hands set from ServerTime rather than
 * the device clock. While ticking, a scheduled executor fires once per second on a worker thread
 * and only posts invalidateTask to a main-looper handler. That task recomputes the seconds,
 * minutes and hours fields and invalidates, and onDraw then rotates each hand by those fields.
 * Ticking starts on window attach or focus gain and stops on detach or focus loss, while onMeasure
 * and onDraw shrink the intrinsic dial size to fit.
 */
package de.rendavia.mticket.view.clock;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RemoteViews;

import de.rendavia.mticket.common.ServerTime;
import de.tickeos.mobile.android.R;

import java.util.Calendar;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

@RemoteViews.RemoteView
public class BaseClock extends View {
  private Drawable dial;
  private Drawable hourHand;
  private Drawable minuteHand;
  private Drawable secondHand;

  /**
   * Written on the UI thread by invalidateTask and read by onDraw; all zero until the first tick,
   * so the hands start at twelve.
   */
  private float seconds;
  private float minutes;
  private float hours;
  private Calendar calendar;

  private int dialWidth;
  private int dialHeight;
  /**
   * Non-null exactly while ticking; startTicking and stopTicking test it so that repeated starts
   * schedule only once.
   */
  private ScheduledFuture<?> tickFuture;
  private Runnable invalidateTask;
  private ScheduledExecutorService executor;
  private Handler handler;

  public BaseClock(Context context) {
    this(context, null);
  }

  public BaseClock(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public BaseClock(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    Resources r = getContext().getResources();
    dial = r.getDrawable(R.drawable.tickeos_clock_dial);
    hourHand = r.getDrawable(R.drawable.tickeos_clock_hand_hour);
    minuteHand = r.getDrawable(R.drawable.tickeos_clock_hand_minute);
    secondHand = r.getDrawable(R.drawable.tickeos_clock_hand_second);

    calendar = ServerTime.getServerCalendar();

    dialWidth = dial.getIntrinsicWidth();
    dialHeight = dial.getIntrinsicHeight();

    handler = new Handler(Looper.getMainLooper());
    invalidateTask = new Runnable() {
      @Override
      public void run() {
        Calendar time = ServerTime.getServerCalendar();

        int hour = time.get(Calendar.HOUR);
        int minute = time.get(Calendar.MINUTE);

        // Whole-valued, so the second hand jumps 6 degrees each tick rather than sweeping.
        seconds = time.get(Calendar.SECOND);

        // Fractions carry down from seconds to hours, and Calendar.HOUR runs 0 to 11 for a
        // twelve-hour dial: at 3:30:00, minutes is 30 and hours is 3.5, so the hour hand sits
        // halfway between 3 and 4.
        minutes = minute + seconds / 60f;
        hours = hour + minutes / 60f;

        // Gives accessibility services the current time as 24-hour text, since the drawn hands
        // carry none.
        setContentDescription(DateUtils.formatDateTime(getContext(),
                time.getTimeInMillis(),
                DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_24HOUR));

        invalidate();
      }
    };
  }

  private void startTicking() {
    // Both attach and focus gain call this, so the guard prevents a second schedule and executor.
    if (tickFuture == null) {
      // A new executor is made per start because stopTicking shuts the previous one down.
      executor = Executors.newScheduledThreadPool(2);
      tickFuture = executor.scheduleAtFixedRate(new Runnable() {
        public void run() {
          // The time update and invalidate must run on the UI thread, so they are posted rather
          // than called from this worker thread.
          handler.post(invalidateTask);
        }
      }, 0, 1000, TimeUnit.MILLISECONDS);
    }
  }

  private void stopTicking() {
    // Drops a post the worker already queued, so no redraw runs after stopping.
    handler.removeCallbacks(invalidateTask);
    if (tickFuture != null) {
      tickFuture.cancel(false);
      tickFuture = null;
      executor.shutdown();
    }
  }

  public final void setCalendar(Calendar cal) {
    calendar = cal;
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    stopTicking();
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    startTicking();
  }

  @Override
  public void onWindowFocusChanged(boolean hasWindowFocus) {
    super.onWindowFocusChanged(hasWindowFocus);
    if (!hasWindowFocus) {
      stopTicking();
    } else {
      startTicking();
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int widthMode = MeasureSpec.getMode(widthMeasureSpec);
    int widthSize = MeasureSpec.getSize(widthMeasureSpec);
    int heightMode = MeasureSpec.getMode(heightMeasureSpec);
    int heightSize = MeasureSpec.getSize(heightMeasureSpec);

    // Ratios stay 1 unless the parent limits a side below the dial size, so the request never
    // exceeds the intrinsic size. For a 200 by 200 dial, width AT_MOST 100 and height UNSPECIFIED
    // give ratios 0.5 and 1; the smaller, 0.5, keeps the aspect ratio and yields 100 by 100 before
    // resolveSize applies the specs.
    float widthRatio = 1f;
    float heightRatio = 1f;

    if (widthMode != MeasureSpec.UNSPECIFIED) {
      widthRatio = widthSize < dialWidth ? (float) widthSize
              / dialWidth : widthRatio;
    }

    if (heightMode != MeasureSpec.UNSPECIFIED) {
      heightRatio = heightSize < dialHeight ? (float) heightSize
              / dialHeight : heightRatio;
    }

    float scaleDial = Math.min(widthRatio, heightRatio);

    setMeasuredDimension(
            resolveSize((int) (dialWidth * scaleDial), widthMeasureSpec),
            resolveSize((int) (dialHeight * scaleDial), heightMeasureSpec));
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    int availableWidth = getRight() - getLeft();
    int availableHeight = getBottom() - getTop();

    int x = availableWidth / 2;
    int y = availableHeight / 2;

    Drawable dial = this.dial;
    int w = dial.getIntrinsicWidth();
    int h = dial.getIntrinsicHeight();

    boolean scaled = false;

    // Scales about the center only when the view is smaller than the dial; the scaled flag pairs
    // this save with the final restore.
    if (availableWidth < w || availableHeight < h) {
      scaled = true;
      float scale = Math.min((float) availableWidth / (float) w, (float) availableHeight / (float) h);
      canvas.save();
      canvas.scale(scale, scale, x, y);
    }

    // Each drawable is centered on the view center, so rotating about (x, y) turns each hand
    // around its own middle.
    dial.setBounds(x - (w / 2), y - (h / 2), x + (w / 2),
            y + (h / 2));
    dial.draw(canvas);

    canvas.save();
    // 30 degrees per hour, so hours 3.5 gives 105 degrees.
    final float secAngle = 360f / 12f * hours;
    canvas.rotate(secAngle, x, y);
    Drawable hourHand = this.hourHand;

    w = hourHand.getIntrinsicWidth();
    h = hourHand.getIntrinsicHeight();

    hourHand.setBounds(x - (w / 2), y - (h / 2), x + (w / 2),
            y + (h / 2));
    hourHand.draw(canvas);
    // Each hand has its own save and restore, so its rotation does not add to the next hand's.
    canvas.restore();

    canvas.save();
    final float minAngle = 360f / 60f * minutes;
    canvas.rotate(minAngle, x, y);
    Drawable minuteHand = this.minuteHand;

    w = minuteHand.getIntrinsicWidth();
    h = minuteHand.getIntrinsicHeight();

    minuteHand.setBounds(x - (w / 2), y - (h / 2), x + (w / 2),
            y + (h / 2));
    minuteHand.draw(canvas);
    canvas.restore();

    canvas.save();
    final float angle = 360f / 60f * seconds;
    canvas.rotate(angle, x, y);
    Drawable secondHand = this.secondHand;

    w = secondHand.getIntrinsicWidth();
    h = secondHand.getIntrinsicHeight();

    secondHand.setBounds(x - (w / 2), y - (h / 2), x + (w / 2), y + (h / 2));
    secondHand.draw(canvas);
    canvas.restore();

    if (scaled) {
      canvas.restore();
    }
  }
}
