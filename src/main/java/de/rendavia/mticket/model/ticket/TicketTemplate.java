package de.rendavia.mticket.model.ticket;

import de.rendavia.gson.annotations.SerializedName;

/**
 * The parsed template of a ticket: what the ticket shows.
 */
public class TicketTemplate {
    @SerializedName("purchase_id")
    private String purchaseId;

    public final String getPurchaseId() {
        return purchaseId;
    }
}
