package de.rendavia.mticket.model.ticket;

import de.rendavia.gson.annotations.SerializedName;

/**
 * One element of a ticket header, picked by its "type" (see TicketElementDeserializer).
 */
public abstract class TicketElement {
    @SerializedName("type")
    private String type;
    /**
     * Only a column uses it; for example 30 takes 30 percent of the row's width. Stays 0 when
     * missing.
     */
    @SerializedName("width")
    private int width;
    /**
     * Each margin stays 0 when its key is missing.
     */
    @SerializedName("margin_left")
    private int marginLeft;
    @SerializedName("margin_top")
    private int marginTop;
    @SerializedName("margin_right")
    private int marginRight;
    @SerializedName("margin_bottom")
    private int marginBottom;

    public final String getType() {
        return type;
    }

    /**
     * The share of its row in percent, when the element is a column of an "eos2.0" header row.
     */
    public final int getWidth() {
        return width;
    }

    public final int getMarginLeft() {
        return marginLeft;
    }

    public final int getMarginTop() {
        return marginTop;
    }

    public final int getMarginRight() {
        return marginRight;
    }

    public final int getMarginBottom() {
        return marginBottom;
    }
}
