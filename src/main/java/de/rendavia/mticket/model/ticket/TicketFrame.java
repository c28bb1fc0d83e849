/*
 * Holds the elements for the background and the left, top, bottom and right areas of a header,
 * each a TicketElement of whatever subtype its JSON gives. Setters let a frame be filled or
 * changed after parsing, and any area stays null when its key is absent.
 */
package de.rendavia.mticket.model.ticket;

import de.rendavia.gson.annotations.SerializedName;

/**
 * The five areas of a ticket header for one status.
 */
public class TicketFrame {
    /**
     * The concrete class of each area follows its "type" value through the element deserializer.
     */
    @SerializedName("background")
    private TicketElement background;
    @SerializedName("left")
    private TicketElement left;
    @SerializedName("top")
    private TicketElement top;
    @SerializedName("bottom")
    private TicketElement bottom;
    @SerializedName("right")
    private TicketElement right;

    public final TicketElement getBackground() {
        return background;
    }

    public final void setBackground(TicketElement background) {
        this.background = background;
    }

    public final TicketElement getLeft() {
        return left;
    }

    public final void setLeft(TicketElement left) {
        this.left = left;
    }

    public final TicketElement getTop() {
        return top;
    }

    public final void setTop(TicketElement top) {
        this.top = top;
    }

    public final TicketElement getBottom() {
        return bottom;
    }

    public final void setBottom(TicketElement bottom) {
        this.bottom = bottom;
    }

    public final TicketElement getRight() {
        return right;
    }

    public final void setRight(TicketElement right) {
        this.right = right;
    }
}
