package de.rendavia.mticket.view.animation;

import android.content.Context;
import android.graphics.Canvas;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A text of a ticket header, drawn with its border style like the count views.
 */
public class TextHeaderView extends AppCompatTextView {
    private final CountdownListener borderStyle;

    /**
     * borderStyle may be null; the view then draws as a plain text view.
     */
    public TextHeaderView(Context context, CountdownListener borderStyle) {
        super(context);
        this.borderStyle = borderStyle;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (borderStyle != null) {
            borderStyle.onSizeChanged(w, h);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The text is drawn first so the border style draws on top of it.
        super.onDraw(canvas);
        if (borderStyle != null) {
            // Shifted by the scroll offset like CountView, so the border stays on the visible area.
            canvas.translate(getScrollX(), getScrollY());
            borderStyle.onDraw(canvas);
        }
    }
}
