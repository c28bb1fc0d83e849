package de.rendavia.mticket.view.animation;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Handler;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.model.ticket.TicketHeaderContentTextSchemata;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * This class is a view that can display ticket time restrictions. These
 * restrictions may be a validity duration of a ticket, a start time of the
 * validity or a departure time. The way these restriction values are used is
 * determined using {@link #getCurrentText()}.
 */
public abstract class CountView extends AppCompatTextView {

    /**
     * Read and flipped only on the handler's thread by the ticker; when set, each tick alternates
     * between hiding the view and refreshing it.
     */
    private boolean blinking = false;
    private boolean blinkHidden = false;

    /**
     * Listener for Canvas Drawing. Can be used to add graphic elements or
     * different view behavior.
     */
    private CountdownListener drawListener = null;

    /**
     * Creates a new instance of this class.
     *
     * @param context              Context of the Activity this view is in.
     * @param countdownProperties  {@link TicketHeaderContentTextSchemata} for this view.
     * @param countdownDrawingListener  Listener for Canvas Drawing.
     */
    public CountView(final Context context, TicketHeaderContentTextSchemata countdownProperties, CountdownListener countdownDrawingListener) {
        this(context, countdownProperties);
        drawListener = countdownDrawingListener;
    }

    /**
     * Creates a new instance of this class.
     *
     * @param context              Context of the Activity this view is in.
     * @param countdownProperties  {@link TicketHeaderContentTextSchemata} for this view.
     */
    public CountView(final Context context, TicketHeaderContentTextSchemata countdownProperties) {
        super(context);

        defaultText = countdownProperties.getSchemataDefault();
        schemata = countdownProperties.getSchemata();

        orderSchemataKeys();

        // Each run reschedules itself until isFinished() returns true or setTicking(false) nulls
        // the handler, so clearing the handler is what stops the loop.
        ticker = new Runnable() {
            @Override
            public void run() {
                if (handler != null && !isFinished()) {
                    // With blinking, a visible plus a hidden half-period of 500 ms give one text
                    // refresh per second, the same as the 1000 ms rate without blinking.
                    long rate = 1000;
                    if (blinking) {
                        rate = 500;
                    }

                    // While the view is hidden the text is not refreshed; refresh() and the new
                    // text come only on the visible half of each blink cycle.
                    if (blinking && !blinkHidden) {
                        blinkHidden = true;
                        setVisibility(View.INVISIBLE);
                    } else {
                        blinkHidden = false;
                        setVisibility(View.VISIBLE);

                        // refresh the view
                        refresh();
                        setText(getDisplayText());
                    }
                    handler.postDelayed(ticker, rate);
                }
            }
        };
    }

    /**
     * Overwritten to work with the listener.
     *
     * @param w             Current width of this view.
     * @param h             Current height of this view.
     * @param oldw          Old width of this view.
     * @param oldh          Old height of this view.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (drawListener != null) {
            drawListener.onSizeChanged(w, h);
        }
    }

    /**
     * Handles the {@link Canvas} related to this {@link AppCompatTextView} so that the listener can work on it.
     *
     * @param canvas        The {@link Canvas} related to this {@link AppCompatTextView}
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The canvas handed to the listener is shifted by the scroll offset, so coordinates it
        // draws at stay fixed to the visible area instead of the scrolled text.
        canvas.translate(getScrollX(), getScrollY());

        if (drawListener != null) {
            drawListener.onDraw(canvas);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        // Text is computed before attaching so the first frame shows current values rather than
        // waiting a full tick for the ticker.
        refresh();
        setText(getDisplayText());
        super.onAttachedToWindow();
    }


    @Override
    protected void onDetachedFromWindow() {
        System.gc();
        super.onDetachedFromWindow();
    }


    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // Ticking follows window focus: losing focus removes pending ticks, and gaining it starts
        // a new handler.
        setTicking(hasWindowFocus);
    }

    /**
     * This default text is shown, if the other texts are not applicable. This
     * is a fallback text, shown if The ticket is expired or valid from some
     * time in the future. For example: If the ticket has a validFrom and
     * validTo value, this view may show a "coming at" sign with a
     * restrictions-value until the ticket is actually valid, and switch to an
     * "expires in" sign, if the ticket is already valid. In this case after the
     * ticket is expired, the default text should be a simple "This Ticket is
     * expired".
     */
    private String defaultText;

    /**
     * A collection of all texts and their corresponding transitions.
     */
    private Map<String, String> schemata;

    /**
     * A runnable used for the handler in this view.
     */
    private Runnable ticker;

    /**
     * A handler that will be used to update this view according to the
     * ticket duration.
     */
    private Handler handler;

    /**
     * This list is used to go through the text-transition elements from first
     * to last, to find out the correct text to use at the current moment.
     */
    private List<Long> orderedKeys;

    /**
     * Starts or stops the ticker for updating the view.
     *
     * @param ticking A boolean defining if the handler should start new tasks
     *                for elapsed time updates or an existing ones should be stopped.
     *                The {@code handler} member variable is only affected for starting
     *                new threads, but will be set to null for ending existing ones.
     */
    public final void setTicking(final boolean ticking) {
        // only stop, if there is actually a handler with an update-task
        if (!ticking) {
            if (handler != null) {
                // Only the ticker is removed; the handler is then dropped so a still-running tick sees
                // null and does not reschedule.
                handler.removeCallbacks(ticker);
                handler = null;
            }
            return;
        }

        // else prepare and start the update-task
        if (handler != null) {
            handler.removeCallbacks(ticker);
        }
        handler = new Handler();
        handler.postDelayed(ticker, 1000); // 1 sec rate
    }

    /**
     * @return {@code true} if the view should stop updating,
     * {@code false} otherwise.
     */
    protected abstract boolean isFinished();

    /**
     * Updates the view's state according to the current time. This
     * is usually done periodically.
     * <p/>
     * In general, this is the method that applies the knowledge about ticket
     * values and time to produce the right output.
     */
    protected abstract void refresh();

    /**
     * @return Text that is shown at the current moment.
     */
    protected abstract String getDisplayText();

    /**
     * @return Time in milliseconds that should be used to compute the remaining
     * time of validity, a departure time or any other relevant duration
     * for this ticket.
     */
    protected abstract long getRemainingMillis();

    /**
     * Computes the fitting text from {@code schemata} for the ticket
     * duration at hand. This entails the selection of the correct interval and
     * replacing the placeholders with the actual duration.
     *
     * @return The fitting text from {@code schemata} for the ticket duration
     * at hand.
     */
    protected final String getCurrentText() {
        // Seconds are sufficient, as all intervals are in seconds.
        long seconds = getRemainingMillis() / 1000;

        // go through all schemata-keys, which are in seconds
        // and find out, if the remaining millis to the power of
        // "remaining seconds of ticket" are lesser than the key once we get
        // a lesser one, we found the transition and the text
        // if no text found, the default text is used
        String text = defaultText;
        // The keys are sorted ascending, so the first interval greater than the remaining seconds
        // is the smallest one that still fits. Example: keys 60 and 3600 with 90 s left select the
        // text for 3600; with 4000 s left none match and defaultText stays.
        for (long interval : orderedKeys) {
            if (seconds < interval) {
                // Lookup uses String.valueOf of the parsed key, so a schemata key like "060"
                // parses to 60 but is looked up as "60" and yields null.
                text = schemata.get(String.valueOf(interval));
                break;
            }
        }

        // May be null when defaultText is null or the matched key has no entry under its
        // normalised form.
        return text;
    }

    /**
     * Constructs a list that contains the time values from {@code schemata}
     * in an ordered (ascending) sequence.
     */
    private void orderSchemataKeys() {
        if (schemata == null) {
            orderedKeys = new ArrayList<Long>();
            return;
        }

        orderedKeys = new ArrayList<Long>(schemata.size());

        for (String schemaTime : schemata.keySet()) {
            try {
                // Keys that are not whole numbers are logged and skipped; they can then never be
                // selected.
                orderedKeys.add((Long.valueOf(schemaTime)));
            }
            catch (NumberFormatException ex) {
                LogCat.e("CountView", ex.getClass().getSimpleName() + " in orderSchemataKeys: " + ex.getMessage());
            }
        }

        Collections.sort(orderedKeys);
    }

    /**
     * @param time A template for the text that should be returned.
     * @param millis Duration in millis that should replace the placeholders.
     * @return The template {@code time} with replaced placeholders.
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    protected static String formatDuration(String time, Long millis) {
        // The calendar is set but never read; the placeholders are filled from the millis
        // arithmetic only.
        Calendar calendar = Calendar.getInstance(Locale.getDefault());
        calendar.setTimeInMillis(millis);

        // Units are consumed largest first and each subtracts its share of millis, so smaller
        // units show only the remainder. Example: 90061000 ms gives 1 day, 1 hour, 1 minute, 1
        // second. If a larger unit is absent from the template its amount rolls into the next one,
        // e.g. 25 hours with no day placeholder.
        if (time.contains("%d%") || time.contains("%dd%")) {
            long days1 = TimeUnit.MILLISECONDS.toDays(millis);

            millis -= TimeUnit.DAYS.toMillis(days1);

            // Only one form per unit is replaced: if the template holds both "%d%" and "%dd%", the
            // padded form is left untouched.
            if (time.contains("%d%")) {
                time = time.replace("%d%", String.valueOf(days1));
            } else {
                time = time.replace("%dd%", padTwoDigits(days1));
            }

        }
        if (time.contains("%H%") || time.contains("%HH%")) {
            long hours1 = TimeUnit.MILLISECONDS.toHours(millis);

            millis -= TimeUnit.HOURS.toMillis(hours1);

            if (time.contains("%H%")) {
                time = time.replace("%H%", String.valueOf(hours1));
            } else {
                time = time.replace("%HH%", padTwoDigits(hours1));
            }
        }

        if (time.contains("%m%") || time.contains("%mm%")) {
            long minutes1 = TimeUnit.MILLISECONDS.toMinutes(millis);

            millis -= TimeUnit.MINUTES.toMillis(minutes1);

            if (time.contains("%m%")) {
                time = time.replace("%m%", String.valueOf(minutes1));
            } else {
                time = time.replace("%mm%", padTwoDigits(minutes1));
            }
        }

        if (time.contains("%s%") || time.contains("%ss%")) {
            long seconds1 = TimeUnit.MILLISECONDS.toSeconds(millis);

            if (time.contains("%s%")) {
                time = time.replace("%s%", String.valueOf(seconds1));
            } else {
                time = time.replace("%ss%", padTwoDigits(seconds1));
            }
        }

        return time;
    }

    /**
     * @param number Number that should be padded to two digits.
     * @return The given {@code number} with a "0" in front, if the number
     * has only one digit.
     */
    private static String padTwoDigits(long number) {
        // Negative values also satisfy this check, so -5 becomes "0-5".
        if (number <= 9) {
            return "0"+ String.valueOf(number);
        } else {
            return String.valueOf(number);
        }
    }

    public final void enableBlinking() {
        blinking = true;
    }
}
