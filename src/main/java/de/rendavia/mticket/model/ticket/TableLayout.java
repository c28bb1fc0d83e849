package de.rendavia.mticket.model.ticket;

import de.rendavia.gson.annotations.SerializedName;

import java.util.List;

/**
 * One row of an "eos2.0" header layout: its height in dp, an optional background and the columns,
 * whose widths add up to 100.
 */
public class TableLayout {
    /**
     * In dp; stays 0 when missing.
     */
    @SerializedName("height")
    private int height;
    @SerializedName("background")
    private TicketElement background;
    /**
     * Widths in percent, for example 25, 25 and 50 for three columns.
     */
    @SerializedName("columns")
    private List<TicketElement> columns;

    public final int getHeight() {
        return height;
    }

    public final TicketElement getBackground() {
        return background;
    }

    public final List<TicketElement> getColumns() {
        return columns;
    }
}
