package de.rendavia.mticket.view.layouts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A LinearLayout whose children each carry their own divider view (found by id): every child but
 * the last shows it, so no divider dangles below the last row.
 */
public class DividedLinearLayout extends LinearLayout {

    /**
     * Until an id is set, updateDividers does nothing and every divider keeps its layout
     * visibility.
     */
    private int dividerViewId = View.NO_ID;

    public DividedLinearLayout(Context context) {
        super(context);
    }

    public DividedLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DividedLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * @param dividerViewId the id of the divider view inside each child
     */
    public void setDividerViewId(int dividerViewId) {
        this.dividerViewId = dividerViewId;
        // This also covers children that were added before the id was known.
        updateDividers();
    }

    /**
     * Drops the block background, for blocks shown without a card.
     */
    public void applyNoBackgroundStyle() {
        setBackground(null);
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        // When a new last child is added, the previous last child shows its divider again.
        updateDividers();
    }

    @Override
    public void onViewRemoved(View child) {
        super.onViewRemoved(child);
        updateDividers();
    }

    private void updateDividers() {
        if (dividerViewId == View.NO_ID) {
            return;
        }
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View divider = getChildAt(i).findViewById(dividerViewId);
            if (divider != null) {
                // With three children, rows 0 and 1 show their divider and row 2 hides its own.
                // GONE means it takes no space.
                divider.setVisibility(i < count - 1 ? View.VISIBLE : View.GONE);
            }
        }
    }
}
