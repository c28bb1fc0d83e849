package de.rendavia.mticket.model.ticket;

import de.rendavia.gson.annotations.SerializedName;

/**
 * A linear animation: "horizontal" or vertical, "repeat" or "repeat_mirrored", speed in dp per second.
 */
public class LinearAnimation extends Animation2 {
    /**
     * Any value other than "horizontal", null included, counts as vertical.
     */
    @SerializedName("direction")
    private String direction;
    @SerializedName("mode")
    private String mode;
    @SerializedName("switched")
    private boolean switched;
    /**
     * In dp per second; stays 0 when missing, so nothing moves.
     */
    @SerializedName("speed")
    private int speed;

    public final String getDirection() {
        return direction;
    }

    public final String getMode() {
        return mode;
    }

    public final boolean isSwitched() {
        return switched;
    }

    public final int getSpeed() {
        return speed;
    }
}
