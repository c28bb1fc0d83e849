/*
 * Holds the settings of a security dots header element as read from JSON: the number of dots,
 * their spacing, the default and active size and colour, the direction and the pace. There are
 * only getters; absent numbers read as 0 and absent colours as null.
 */
package de.rendavia.mticket.model.ticket;

import de.rendavia.gson.annotations.SerializedName;

/**
 * A row of dots of which one, the active one, moves on every "speed" seconds ("security_dots").
 */
public class TicketHeaderContentSecurityDots extends TicketElement {
    @SerializedName("count")
    private int count;
    /**
     * True makes the active dot move through the row the other way.
     */
    @SerializedName("direction_reversed")
    private boolean directionReversed;
    @SerializedName("distance")
    private int distance;
    @SerializedName("size_default")
    private int sizeDefault;
    @SerializedName("size_active")
    private int sizeActive;
    @SerializedName("color_default")
    private String colorDefault;
    @SerializedName("color_active")
    private String colorActive;
    /**
     * A float, so the active dot can move on after a fraction of a second, such as 0.5.
     */
    @SerializedName("speed")
    private float speed;

    public final int getCount() {
        return count;
    }

    public final boolean isDirectionReversed() {
        return directionReversed;
    }

    public final int getDistance() {
        return distance;
    }

    public final int getSizeDefault() {
        return sizeDefault;
    }

    public final int getSizeActive() {
        return sizeActive;
    }

    public final String getColorDefault() {
        return colorDefault;
    }

    public final String getColorActive() {
        return colorActive;
    }

    public final float getSpeed() {
        return speed;
    }
}
