/*
 * Holds the ticket id, customer code and anonymous flag, which Gson writes under the JSON keys
 * named in the annotations.
 */
package de.rendavia.mticket.model.ticket;

import de.rendavia.gson.annotations.SerializedName;

/**
 * Names one ticket to the backend when syncing or downloading it.
 */
public class TicketIdentifier {
    @SerializedName("ticket_id")
    private String ticketId;
    @SerializedName("customer_code")
    private String customerCode;
    /**
     * As a primitive, this defaults to false until it is set, and Gson still writes that false
     * value.
     */
    @SerializedName("anonymous")
    private boolean anonymous;

    public final String getTicketId() {
        return ticketId;
    }

    public final void setTicketId(String ticketId) {
        this.ticketId = ticketId;
    }

    public final void setCustomerCode(String customerCode) {
        this.customerCode = customerCode;
    }

    public final boolean isAnonymous() {
        return anonymous;
    }

    public final void setAnonymous(boolean anonymous) {
        this.anonymous = anonymous;
    }
}
