package de.rendavia.mticket.view.animation;

import android.graphics.Canvas;

/**
 * Listener for the drawing of a CountView: told its size and handed its canvas after the text is
 * drawn, so it can add graphic elements such as a border.
 */
public interface CountdownListener {
    /**
     * Gets the view's new width and height, so the border can be laid out before it is drawn.
     */
    void onSizeChanged(int width, int height);

    void onDraw(Canvas canvas);
}
