package de.rendavia.mticket.model.ticket;

import de.rendavia.gson.annotations.SerializedName;

import java.util.List;

/**
 * A gradient of one to three colours, "horizontal" or vertical ("gradient_color").
 */
public class TicketHeaderContentGradient extends TicketElement {
    @SerializedName("direction")
    private String direction;
    /**
     * Holds one to three colour strings; null when missing.
     */
    @SerializedName("colors")
    private List<String> colors;

    public final String getDirection() {
        return direction;
    }

    public final List<String> getColors() {
        return colors;
    }
}
