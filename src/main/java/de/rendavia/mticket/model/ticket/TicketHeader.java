package de.rendavia.mticket.model.ticket;

import de.rendavia.gson.annotations.SerializedName;

/**
 * A ticket header with one frame per status; "global" holds what the others inherit.
 */
public class TicketHeader extends TicketContent2 {
    /**
     * Frame for the areas the other statuses inherit.
     */
    @SerializedName("global")
    private TicketFrame global;
    @SerializedName("valid")
    private TicketFrame valid;
    @SerializedName("warn")
    private TicketFrame warn;
    @SerializedName("future")
    private TicketFrame future;
    /**
     * Any status frame is null when its key is missing.
     */
    @SerializedName("invalid")
    private TicketFrame invalid;
    /**
     * Stays 0 when "height" is missing.
     */
    @SerializedName("height")
    private int height;
    @SerializedName("fixed")
    private boolean fixed;

    public final TicketFrame getGlobal() {
        return global;
    }

    public final TicketFrame getValid() {
        return valid;
    }

    public final TicketFrame getWarn() {
        return warn;
    }

    public final TicketFrame getFuture() {
        return future;
    }

    public final TicketFrame getInvalid() {
        return invalid;
    }

    /**
     * The header's height in dp.
     */
    public final int getHeight() {
        return height;
    }

    /**
     * With a fixed header the ticket screen does not lay its pages out below the header.
     */
    public final boolean isFixed() {
        return fixed;
    }
}
