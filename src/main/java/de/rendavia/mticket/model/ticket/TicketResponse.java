package de.rendavia.mticket.model.ticket;

import de.rendavia.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The backend's answer to a request for one ticket: the tickets by purchase id, or a message.
 */
public class TicketResponse {
    @SerializedName("tickets")
    private Map<String, Ticket> tickets;
    @SerializedName("message")
    private String message;

    /**
     * False for a missing tickets object as well as an empty one, so it agrees with getTickets().
     */
    public final boolean hasTickets() {
        return tickets != null && !tickets.isEmpty();
    }

    /**
     * Purchase id to ticket; never null.
     */
    public final Map<String, Ticket> getTickets() {
        return tickets == null ? Collections.<String, Ticket>emptyMap() : tickets;
    }

    /**
     * The purchase ids of the tickets.
     */
    public final List<String> getTicketIds() {
        // A new list in the map's key order; changing it leaves the response untouched.
        return new ArrayList<>(getTickets().keySet());
    }

    public final boolean hasMessage() {
        // An empty message counts as none.
        return message != null && !message.isEmpty();
    }

    public final String getMessage() {
        return message;
    }
}
