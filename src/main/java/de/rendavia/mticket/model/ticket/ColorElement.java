/*
 * Carries one colour string for a header element of type "color", read from JSON.
 */
package de.rendavia.mticket.model.ticket;

import de.rendavia.gson.annotations.SerializedName;

/**
 * A plain colour ("color").
 */
public class ColorElement extends TicketElement {
    @SerializedName("color")
    private String color;

    public final String getColor() {
        return color;
    }
}
