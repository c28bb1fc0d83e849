package de.rendavia.mticket.model.ticket;

import de.rendavia.gson.annotations.SerializedName;

/**
 * An analog clock in one colour ("analog_clock").
 */
public class ClockElement extends TicketElement {
    /**
     * The colour string as sent, or null when "color" is missing.
     */
    @SerializedName("color")
    private String color;

    public final String getColor() {
        return color;
    }
}
