package de.rendavia.mticket.model.ticket;

import de.rendavia.gson.annotations.SerializedName;

/**
 * An animation of an animated header image, "linear" or "circular" (see TicketShapeDeserializer).
 */
public abstract class Animation2 {
    /**
     * Null when the JSON has no "type" key.
     */
    @SerializedName("type")
    private String type;

    public final String getType() {
        return type;
    }
}
