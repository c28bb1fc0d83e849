package de.rendavia.mticket.model.ticket;

import de.rendavia.gson.annotations.SerializedName;

import java.util.List;

/**
 * A header layout of an "eos2.0" header for one status: a background and rows.
 */
public class TicketHeaderLayout {
    @SerializedName("background")
    private TicketElement background;
    /**
     * Rows in JSON order; null when "rows" is missing.
     */
    @SerializedName("rows")
    private List<TableLayout> rows;

    public final TicketElement getBackground() {
        return background;
    }

    public final void setBackground(TicketElement background) {
        this.background = background;
    }

    public final List<TableLayout> getRows() {
        return rows;
    }

    /**
     * The setters allow the background or the rows to be replaced after parsing.
     */
    public final void setRows(List<TableLayout> rows) {
        this.rows = rows;
    }
}
