package de.rendavia.mticket.view.clock;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import de.rendavia.mticket.common.ServerTime;

import java.util.Calendar;

/**
 * A clock which has a unicolor background. A color may be specified on creation of the object.
 */
public final class ColoredClock extends BaseClock {
  /**
   * Centre of the background circle, kept up to date by onSizeChanged.
   */
  private int centerX;
  private int centerY;
  private Calendar calendar = null;
  private Paint paint = new Paint();

  /**
   * Creates the clock with the specified color. If transparency of the clock is wanted, then use
   * a color having an alpha value less than 0xFF.
   * @param context  The current context of this view.
   * @param color  The color of the background.
   */
  public ColoredClock(Context context, int color) {
    super(context);
    paint.setColor(color);
    // This field is still null here, so the server calendar is always fetched and passed to the
    // base class.
    if (calendar == null) {
      calendar = ServerTime.getServerCalendar();
      setCalendar(calendar);
    }
  }

  @Override
  protected final void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    centerY = h / 2;
    centerX = w / 2;
  }

  @Override
  protected final void onDraw(Canvas canvas) {
    // The radius is half the height, so the circle fills the view only when the view is square or
    // wider than it is tall.
    canvas.drawCircle(centerX, centerY, centerY, paint);
    super.onDraw(canvas);
  }
}
