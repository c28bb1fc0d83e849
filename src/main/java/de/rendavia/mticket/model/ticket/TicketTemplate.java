package de.rendavia.mticket.model.ticket;

import de.rendavia.gson.annotations.SerializedName;

/**
 * The parsed template of a ticket: what the ticket shows.
 */
public class TicketTemplate {
    @SerializedName("purchase_id")
    private String purchaseId;
    /**
     * Null when the JSON has no "content" object; callers must check.
     */
    @SerializedName("content")
    private TicketTemplateContent content;

    public final String getPurchaseId() {
        return purchaseId;
    }

    public final TicketTemplateContent getContent() {
        return content;
    }
}
