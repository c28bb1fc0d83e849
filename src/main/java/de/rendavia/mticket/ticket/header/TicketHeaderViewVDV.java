/*
 * Header variant with vertically centred left and right content, an optional bottom row, and a
 * background behind them. All frame slots except top are turned into views first; each non-null
 * view is then added to its area. Row areas get the template height in dp. The background gets one
 * row's height, or two when a bottom view exists, so it spans both rows.
 */
package de.rendavia.mticket.ticket.header;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import de.rendavia.mticket.common.GraphicUtils;
import de.rendavia.mticket.model.ticket.TicketFrame;
import de.tickeos.mobile.android.R;

public class TicketHeaderViewVDV extends TicketHeaderView {
    public TicketHeaderViewVDV(Context context) {
        super(context);
    }

    public TicketHeaderViewVDV(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    final int getLayoutId() {
        return R.layout.tickeos_ticket_header_vdv;
    }

    @Override
    public final void populate(TicketFrame elements) {
        // Template height in dp; dpToPx converts it to pixels in setGroupHeight.
        int height = getTemplate().getHeight();
        View backgroundView = createView(elements.getBackground());
        View leftView = createView(elements.getLeft());
        View rightView = createView(elements.getRight());
        View bottomView = createView(elements.getBottom());
        if (backgroundView != null) {
            addChildToArea(R.id.tickeos_ticket_header_background, backgroundView);
        }
        if (leftView != null) {
            // -2 is WRAP_CONTENT; the view keeps its natural size and sits centred vertically at
            // the left edge.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-2, -2);
            layoutParams.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
            leftView.setLayoutParams(layoutParams);
            addChildToArea(R.id.tickeos_ticket_header_left, leftView);
        }
        if (rightView != null) {
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-2, -2);
            layoutParams.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
            rightView.setLayoutParams(layoutParams);
            addChildToArea(R.id.tickeos_ticket_header_right, rightView);
        }
        // Precondition: the VDV layout must contain the bottom area, because its visibility is set
        // without a null check.
        ViewGroup bottom = getArea(R.id.tickeos_ticket_header_bottom);
        if (bottomView == null) {
            // Without a bottom element the whole bottom row is hidden rather than left empty.
            bottom.setVisibility(View.GONE);
        }
        if (bottomView != null) {
            if (bottomView instanceof ViewGroup) {
                // A bottom view that is itself a group is also forced to the row height.
                setGroupHeight((ViewGroup) bottomView, height);
            }
            addChildToArea(R.id.tickeos_ticket_header_bottom, bottomView);
            bottom.setVisibility(View.VISIBLE);
        }
        setAreaHeight(R.id.tickeos_ticket_header_left, height);
        setAreaHeight(R.id.tickeos_ticket_header_right, height);
        setAreaHeight(R.id.tickeos_ticket_header_bottom, height);
        if (bottomView == null) {
            setAreaHeight(R.id.tickeos_ticket_header_background, height);
        } else {
            // Example: a template height of 40 gives 80 dp for the background, covering the main
            // row and the bottom row.
            setAreaHeight(R.id.tickeos_ticket_header_background, height * 2);
        }
    }

    private void setAreaHeight(int headerAreaId, int heightDp) {
        setGroupHeight(getArea(headerAreaId), heightDp);
    }

    private void setGroupHeight(ViewGroup viewGroup, int heightDp) {
        // A missing area gives null and is skipped. Otherwise the height is set in pixels, and
        // requestLayout applies the change.
        int heightPixel = GraphicUtils.dpToPx(heightDp, getContext());
        if (viewGroup != null) {
            viewGroup.getLayoutParams().height = heightPixel;
            viewGroup.requestLayout();
        }
    }
}
