/*
 * Builds a header frame by overlaying one frame on another, slot by slot. For each of the five
 * slots (background, left, top, bottom, right), the merger's content wins unless it is a
 * TicketHeaderContentInherit marker; in that case the base frame's content is copied. When the
 * merger is null, the base frame itself is returned unchanged. When the base is null, the result
 * is a new empty frame even if the merger has content.
 */
package de.rendavia.mticket.ticket.header;

import de.rendavia.mticket.model.ticket.TicketFrame;
import de.rendavia.mticket.model.ticket.TicketHeaderContentInherit;

public final class TicketHeaderMerger {
    public static TicketFrame merge(TicketFrame ticketFrame, TicketFrame merger) {
        TicketFrame result = new TicketFrame();


        // Both frames present: the result is always a new frame and neither input is changed.
        // Example: a merger whose left slot is an inherit marker and whose top slot is text yields
        // the base's left slot plus the merger's top.
        if (ticketFrame != null && merger != null) {
            // Background
            if (!(merger.getBackground() instanceof TicketHeaderContentInherit)) {
                result.setBackground(merger.getBackground());
            } else {
                result.setBackground(ticketFrame.getBackground());
            }

            // Left
            if (!(merger.getLeft() instanceof TicketHeaderContentInherit)) {
                result.setLeft(merger.getLeft());
            } else {
                result.setLeft(ticketFrame.getLeft());
            }

            // Top
            if (!(merger.getTop() instanceof TicketHeaderContentInherit)) {
                result.setTop(merger.getTop());
            } else {
                result.setTop(ticketFrame.getTop());
            }

            // Bottom
            if (!(merger.getBottom() instanceof TicketHeaderContentInherit)) {
                result.setBottom(merger.getBottom());
            } else {
                result.setBottom(ticketFrame.getBottom());
            }

            // Right
            if (!(merger.getRight() instanceof TicketHeaderContentInherit)) {
                result.setRight(merger.getRight());
            } else {
                result.setRight(ticketFrame.getRight());
            }
        } else if (ticketFrame != null) {
            return ticketFrame;
        }

        return result;
    }
}
