package de.rendavia.mticket.model.ticket;

import de.rendavia.gson.annotations.SerializedName;

/**
 * An image of the template's image map, named by its key ("image").
 */
public class TicketHeaderContentImage extends TicketElement {
    /**
     * A key into the template's image map, not an image itself.
     */
    @SerializedName("key")
    private String key;

    public final String getKey() {
        return key;
    }
}
