package de.rendavia.mticket.model.ticket;

import de.rendavia.gson.annotations.SerializedName;

/**
 * A circular animation, speed in degrees per second; switched turns counter-clockwise.
 */
public class CircularAnimation extends Animation2 {
    @SerializedName("switched")
    private boolean switched;
    /**
     * Stays 0 when missing, which means 0 degrees per second.
     */
    @SerializedName("speed")
    private int speed;

    public final boolean isSwitched() {
        return switched;
    }

    public final int getSpeed() {
        return speed;
    }
}
