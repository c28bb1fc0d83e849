package de.rendavia.mticket.model.ticket;

import de.rendavia.gson.annotations.SerializedName;

import java.util.Map;

/**
 * A text element whose text is picked by the remaining time: "schemata" maps a limit in seconds to a text with
 * placeholders such as %H% or %mm%, "schemata_default" is used when no limit fits (see CountView).
 */
public class TicketHeaderContentTextSchemata extends TicketHeaderContentText {
    @SerializedName("schemata_default")
    private String schemataDefault;
    /**
     * The keys are strings because JSON object keys are strings; for example "3600" stands for a
     * limit of 3600 seconds.
     */
    @SerializedName("schemata")
    private Map<String, String> schemata;

    public final String getSchemataDefault() {
        return schemataDefault;
    }

    public final Map<String, String> getSchemata() {
        return schemata;
    }
}
