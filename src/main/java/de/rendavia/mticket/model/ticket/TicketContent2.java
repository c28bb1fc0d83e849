package de.rendavia.mticket.model.ticket;

import de.rendavia.gson.annotations.SerializedName;

/**
 * The header of a ticket template: a TicketHeader, or a TicketHeaderWithReturn for "eos2.0"
 * (see TicketHeaderDeserializer).
 */
public abstract class TicketContent2 {
    /**
     * Seconds after the purchase during which the ticket is shown in its warn status (see
     * BaseTicketMeta.isWarn).
     */
    @SerializedName("warn_time")
    private int warnTime;

    /**
     * Stays 0 when "warn_time" is missing, which is a warn period of zero seconds.
     */
    public final int getWarnTime() {
        return warnTime;
    }
}
