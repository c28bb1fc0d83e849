package de.rendavia.mticket.model.ticket;

import de.rendavia.gson.annotations.SerializedName;

/**
 * One element of a ticket header, picked by its "type" (see TicketElementDeserializer).
 */
public abstract class TicketElement {
    @SerializedName("type")
    private String type;

    public final String getType() {
        return type;
    }
}
