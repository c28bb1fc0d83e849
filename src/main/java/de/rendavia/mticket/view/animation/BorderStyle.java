package de.rendavia.mticket.view.animation;

import android.graphics.Canvas;
import android.graphics.Paint;

import de.rendavia.mticket.common.GraphicUtils;

/**
 * Draws a border of the given colour and width (in px) along the edges of a header text view.
 * Without a colour or with a width of 0 nothing is drawn.
 */
public final class BorderStyle implements CountdownListener {
    private final Paint paint;
    private final int borderWidth;
    private int width;
    private int height;

    public BorderStyle(String borderColor, int borderWidth) {
        this.borderWidth = borderWidth;
        // A null paint marks "no border"; onDraw checks it, so a negative width also draws
        // nothing.
        if (borderColor != null && borderWidth > 0) {
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(borderWidth);
            paint.setColor(GraphicUtils.parseColor(borderColor));
        } else {
            paint = null;
        }
    }

    @Override
    public void onSizeChanged(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Before the first onSizeChanged width and height are 0, so nothing is drawn.
        if (paint != null && width > 0 && height > 0) {
            // The stroke is centred on the rectangle, so it is inset by half its width to stay
            // inside the view.
            float inset = borderWidth / 2f;
            // Example: a width of 4 px gives an inset of 2, so a 100 by 50 view gets the rectangle
            // from (2, 2) to (98, 48).
            canvas.drawRect(inset, inset, width - inset, height - inset, paint);
        }
    }
}
