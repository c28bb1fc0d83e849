package de.rendavia.mticket.model.ticket;

import de.rendavia.gson.annotations.SerializedName;

/**
 * A count-up from the begin of the current ticket status ("countup_security_method"); a copy is limited to the
 * template's countdown seconds and blinks.
 */
public class TicketHeaderContentCountupSecurity extends TicketHeaderContentTextSchemata {
    /**
     * False when missing, so an element is not a copy unless the JSON says so.
     */
    @SerializedName("copy")
    private boolean copy;

    public final boolean isCopy() {
        return copy;
    }
}
