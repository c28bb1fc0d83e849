/*
 * Renders ticket validity both as text and as a round progress bitmap, using four theme colors
 * read once in the constructor. The bitmap's edge length comes from a dimension resource chosen by
 * the large flag, and setLarge reloads it only when the flag changes. createProgressBitmap draws
 * on a 100 by 100 grid scaled to that size, and formatValidity picks day, hour or minute wording
 * by fixed thresholds.
 */
package de.rendavia.mticket.overview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import de.rendavia.mticket.util.ViewUtils;
import de.tickeos.mobile.android.R;

public final class ValidityRenderer
{
    private int size;
    private boolean large = true;
    private int startColor;
    private int mediumColor;
    private int endColor;
    private int expiredColor;
    /**
     * Reused on every call instead of allocated per bitmap; each call sets the color, style and
     * bounds again before drawing.
     */
    private final RectF arcBounds = new RectF();
    private final Paint paint;
    private final Context context;

    public ValidityRenderer(final Context context, final boolean large)
    {
        this.context = context;
        startColor = ViewUtils.getThemeColor(context, R.attr.tickeos_color_ticketstatus_start);
        mediumColor = ViewUtils.getThemeColor(context, R.attr.tickeos_color_ticketstatus_medium);
        endColor = ViewUtils.getThemeColor(context, R.attr.tickeos_color_ticketstatus_end);
        expiredColor = ViewUtils.getThemeColor(context, R.attr.tickeos_color_ticketstatus_expired);
        paint = new Paint();
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        this.large = large;
        updateSize();
    }

    public final void setLarge(final boolean large)
    {
        if(large != this.large)
        {
            this.large = large;
            updateSize();
        }
    }

    private void updateSize()
    {
        final int resId;
        if(large)
        {
            resId = R.dimen.tickeos_widget_circle_size_large;
        } else
        {
            resId = R.dimen.tickeos_widget_circle_size_medium;
        }
        size = context.getResources().getDimensionPixelSize(resId);
    }

    public final Bitmap createProgressBitmap(final float fillPercent)
    {
        final int size = this.size;
        final RectF arcBounds = this.arcBounds;
        final Paint paint = this.paint;

        final Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        // Maps the 0 to 100 drawing grid onto the bitmap. Example: a size of 200 px gives a scale
        // of 2.
        final float scale = (float) size / 100f;
        canvas.scale(scale, scale);

        // background circle
        paint.setColor(Color.BLACK);
        // A thin black ring at 5 to 95 frames the pie drawn inside it.
        arcBounds.set(5f, 5f, 95f, 95f);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2.5f);
        canvas.drawArc(arcBounds, 0f, 360f, false, paint);

        // loading circle
        if(fillPercent >= 1f)
        {
            paint.setColor(expiredColor);
        } else if(fillPercent >= 0.9f)
        {
            paint.setColor(endColor);
        } else
        {
            if(fillPercent >= 0.75f)
            {
                paint.setColor(mediumColor);
            } else
            {
                paint.setColor(startColor);
            }
        }
        arcBounds.set(10f, 10f, 90f, 90f);
        paint.setStyle(Paint.Style.FILL);
        // The wedge starts at the top (-90 degrees) and sweeps clockwise by fillPercent × 360.
        // Example: 0.25 sweeps 90 degrees; useCenter set to true fills the wedge to the center.
        canvas.drawArc(arcBounds, -90f, fillPercent * 360f, true, paint);

        return bitmap;
    }

    /**
     * With expired set to true, validDelta is the time left until the end; with false, it is the
     * time until the start, as the adapter uses it.
     */
    public final CharSequence formatValidity(final long validDelta, final boolean expired)
    {
        final Context context = this.context;
        if(expired)
        {
            // Example: 180000000 ms / 86400000 = 2.08, which rounds to 2 days.
            if(validDelta >= 172800000L) // 2 days
            {
                final int diffDays = Math.round((float) validDelta / (float) 86400000L);
                return context.getString(R.string.tickeos_duration_d, Long.toString(diffDays));
            } else if(validDelta >= 7200000L) // 2 hours
            {
                final int diffHours = Math.round((float) validDelta / (float) 3600000L);
                return context.getString(R.string.tickeos_duration_h, Long.toString(diffHours));
            } else if(validDelta >= 30000L) // 30 seconds
            {
                final int diffMinutes = Math.round((float) validDelta / (float) 60000L);
                return context.getString(R.string.tickeos_duration_m, Long.toString(diffMinutes));
            } else if(validDelta >= 0L)
            {
                return context.getString(R.string.tickeos_duration_m, Long.toString(1L));
            } else
            {
                return context.getString(R.string.tickeos_invalid);
            }
        } else
        {
            if(validDelta >= 172800000L) // 2 days
            {
                final int diffDays = Math.round((float) validDelta / (float) 86400000L);
                return context.getString(R.string.tickeos_valid_in_d, Long.toString(diffDays));
            } else if(validDelta >= 7200000L) // 2 hours
            {
                final int diffHours = Math.round((float) validDelta / (float) 3600000L);
                return context.getString(R.string.tickeos_valid_in_h, Long.toString(diffHours));
            } else
            {
                // Small deltas can round to 0 minutes, which is raised to 1. Example: 20000 ms
                // gives 0.33, which rounds to 0 and is shown as 1.
                int diffMinutes = Math.round((float) validDelta / (float) 60000L);
                if(diffMinutes == 0)
                {
                    diffMinutes = 1;
                }
                return context.getString(R.string.tickeos_valid_in_m, Long.toString(diffMinutes));
            }
        }
    }
}
