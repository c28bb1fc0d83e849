/*
 * Draws a row of dots into a bitmap and moves a highlighted dot along it on a fixed period,
 * wrapping around at either end. A java.util.Timer ticks on its own thread, and each tick hands
 * the drawing and the step to the UI thread through the hosting Activity, so currentDot is read
 * and changed only on the UI thread. The constructor starts the timer, detaching cancels and
 * clears it, and attaching starts it again when it is null.
 */
package de.rendavia.mticket.view.animation;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import androidx.appcompat.widget.AppCompatImageView;

import de.rendavia.mticket.common.GraphicUtils;
import de.rendavia.mticket.model.ticket.TicketHeaderContentSecurityDots;

import java.util.Timer;
import java.util.TimerTask;

public final class DotIndicatorView extends AppCompatImageView {

    /**
     * One-based index of the highlighted dot, kept between 1 and dots.getCount(); reversed
     * direction starts it at the last dot.
     */
    int currentDot = 1;
    private Timer timer;
    private final TicketHeaderContentSecurityDots dots;
    private final int barcodeMargins;

    public DotIndicatorView(final Context context, final TicketHeaderContentSecurityDots dots, final int barcodeMargins) {
        super(context);

        if (dots.isDirectionReversed()) {
            currentDot = dots.getCount();
        }
        this.dots = dots;
        this.barcodeMargins = barcodeMargins;
        startTimer();
    }

    private void startTimer() {
        final Context context = getContext();
        // The timer field is normally null here, since detaching cancels and clears it.
        if (timer != null) {
            timer.cancel();
            timer.purge();
        }
        timer = new Timer();
        // Runs the first tick at once, then every getSpeed() seconds rounded to milliseconds, e.g.
        // 0.5 gives 500 ms; Timer.schedule rejects a period that is not positive.
        timer.schedule(new TimerTask() {
            public void run() {
                ((Activity) context).runOnUiThread(new Runnable() {
                    public void run() {
                        int heightPx = GraphicUtils.dpToPx(barcodeMargins, getContext());
                        int widthCircle = GraphicUtils.dpToPx(dots.getDistance(), getContext());
                        int radiusDot = GraphicUtils.dpToPx(dots.getSizeDefault(), getContext());
                        int radiusDotActive = GraphicUtils.dpToPx(dots.getSizeActive(), getContext());
                        // The bitmap holds count + 1 slots of widthCircle pixels, e.g. 3 dots at
                        // 40 px give 160 px.
                        Bitmap b = Bitmap.createBitmap(widthCircle * (dots.getCount() + 1), heightPx, Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(b);
                        Paint p = new Paint();

                        // Coordinates of the center point
                        int cx;
                        int cy = heightPx / 2;
                        for (int n = 1; n <= dots.getCount(); n++) {
                            if (n == currentDot) {
                                p.setColor(GraphicUtils.parseColor(dots.getColorActive()));
                                p.setAntiAlias(true);
                                // Centres dot n in the middle of slot n, e.g. n = 2 with 40 px
                                // slots gives cx = 60.
                                cx = (int) Math.round(widthCircle * (n - 0.5));
                                // Integer division halves the size into a radius, so 9 px gives 4.
                                canvas.drawCircle(cx, cy, radiusDotActive / 2, p);
                            } else {
                                p.setColor(GraphicUtils.parseColor(dots.getColorDefault()));
                                p.setAntiAlias(true);
                                cx = (int) Math.round(widthCircle * (n - 0.5));
                                canvas.drawCircle(cx, cy, radiusDot / 2, p);
                            }
                        }
                        setImageBitmap(b);
                        // Steps only after drawing, so the next tick shows the next dot; forward
                        // wraps from the last dot to 1, reversed from 1 to the last.
                        if (dots.isDirectionReversed()) {
                            if (currentDot > 1) {
                                currentDot--;
                            } else {
                                currentDot = dots.getCount();
                            }
                        } else {
                            if (dots.getCount() > currentDot) {
                                currentDot++;
                            } else {
                                currentDot = 1;
                            }
                        }
                    }
                });
            }
        }, 0, Math.round(dots.getSpeed() * 1000));
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stopping the timer on detach ends the background ticks; it is restarted on
        // reattach.
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (timer == null) {
            startTimer();
        }
    }

}
