/*
 * Draws one circle per ViewPager page, filling the circle of the selected page and outlining the
 * others, and passes every pager callback on to an optional listener. setViewPager registers this
 * view on the pager and takes the current page from it. onPageSelected keeps currentPage in step
 * and redraws. Until a pager with an adapter is set, nothing is drawn.
 */
package de.rendavia.mticket.view.pageindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import de.rendavia.mticket.common.GraphicUtils;

/**
 * A row of circles below a ViewPager, one per page: the current page's circle is filled, the
 * others are outlined, all in one colour. Page changes are passed on to the listener set here.
 */
public class TickeosCirclePageIndicator extends View implements ViewPager.OnPageChangeListener {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Fixed at 3 dp on construction; it also sets the circle spacing and the view height.
     */
    private final float radius;
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener listener;
    private int currentPage;

    public TickeosCirclePageIndicator(Context context) {
        this(context, null);
    }

    public TickeosCirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        radius = GraphicUtils.dpToPx(3, context);
        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(GraphicUtils.dpToPx(1, context));
    }

    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
        viewPager.addOnPageChangeListener(this);
        currentPage = viewPager.getCurrentItem();
        invalidate();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height fits one circle, plus the stroke on both sides, plus the padding; the width
        // takes whatever the parent offers.
        int height = (int) (radius * 2 + paint.getStrokeWidth() * 2) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (viewPager == null || viewPager.getAdapter() == null) {
            return;
        }
        // The page count is read on each draw, so a changed adapter shows after the next redraw.
        int count = viewPager.getAdapter().getCount();
        float distance = radius * 3;
        // Centres are 3 radii apart and the row is centred. Example: radius 6 px, 3 pages and
        // width 100 px give left (100 - 36) / 2 = 32, with centres at 32, 50 and 68.
        float left = (getWidth() - (count - 1) * distance) / 2f;
        float cy = getHeight() / 2f;
        for (int i = 0; i < count; i++) {
            paint.setStyle(i == currentPage ? Paint.Style.FILL : Paint.Style.STROKE);
            canvas.drawCircle(left + i * distance, cy, radius, paint);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (listener != null) {
            listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        currentPage = position;
        invalidate();
        if (listener != null) {
            listener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (listener != null) {
            listener.onPageScrollStateChanged(state);
        }
    }
}
