/*
 * Header variant whose five areas each receive a view stretched to fill the area. The header's own
 * height is set from the template in dp before the areas are filled. Each slot of the frame goes
 * through createView and into its area in the same pattern. Left and right areas lose their
 * padding when they show a solid colour or gradient.
 */
package de.rendavia.mticket.ticket.header;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import de.rendavia.mticket.common.GraphicUtils;
import de.rendavia.mticket.model.ticket.ColorElement;
import de.rendavia.mticket.model.ticket.TicketElement;
import de.rendavia.mticket.model.ticket.TicketFrame;
import de.rendavia.mticket.model.ticket.TicketHeaderContentGradient;
import de.tickeos.mobile.android.R;

public class TicketHeaderViewEos extends TicketHeaderView {
    public TicketHeaderViewEos(Context context) {
        super(context);
    }

    public TicketHeaderViewEos(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    final int getLayoutId() {
        return R.layout.tickeos_ticket_header;
    }

    @Override
    public final void populate(TicketFrame elements) {
        // The header is as high as its template says; the layout's areas share that height.
        getLayoutParams().height = GraphicUtils.dpToPx(getTemplate().getHeight(), getContext());
        View backgroundView = createView(elements.getBackground());
        // A null view from createView is skipped here; addChildToArea then leaves the area empty.
        applyFullSize(backgroundView);
        addChildToArea(R.id.tickeos_ticket_header_background, backgroundView);
        View leftView = createView(elements.getLeft());
        applyFullSize(leftView);
        addChildToArea(R.id.tickeos_ticket_header_left, leftView);
        // Must follow addChildToArea, because the padding is cleared on the view's parent, and
        // before that call the view has no parent.
        applyPadding(elements.getLeft(), leftView);
        View topView = createView(elements.getTop());
        applyFullSize(topView);
        addChildToArea(R.id.tickeos_ticket_header_top, topView);
        View bottomView = createView(elements.getBottom());
        applyFullSize(bottomView);
        addChildToArea(R.id.tickeos_ticket_header_bottom, bottomView);
        View rightView = createView(elements.getRight());
        applyFullSize(rightView);
        addChildToArea(R.id.tickeos_ticket_header_right, rightView);
        applyPadding(elements.getRight(), rightView);
    }

    private static void applyFullSize(View view) {
        if (view != null) {
            // -1 is MATCH_PARENT for both width and height.
            view.setLayoutParams(new RelativeLayout.LayoutParams(-1, -1));
        }
    }

    /**
     * Clears the area's padding only for colour and gradient elements, so those fill their area
     * edge to edge. Other element types keep the layout's padding.
     */
    private static void applyPadding(TicketElement details, View view) {
        if (details instanceof ColorElement) {
            if (view != null && view.getParent() != null) {
                ((ViewGroup) view.getParent()).setPadding(0, 0, 0, 0);
            }
        } else if (details instanceof TicketHeaderContentGradient && view != null && view.getParent() != null) {
            ((ViewGroup) view.getParent()).setPadding(0, 0, 0, 0);
        }
    }
}
