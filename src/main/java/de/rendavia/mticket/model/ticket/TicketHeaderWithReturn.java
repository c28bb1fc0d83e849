/*
 * Holds an eos2.0 header as seven TicketHeaderLayout objects read from JSON. Five cover the
 * global, valid, warn, future and invalid states, and two cover the return trip: activation
 * pending and valid. The warn time comes from TicketContent2. There are only getters, and any
 * state whose key is absent stays null.
 */
package de.rendavia.mticket.model.ticket;

import de.rendavia.gson.annotations.SerializedName;

/**
 * An "eos2.0" header with one layout per status, including the return trip states.
 */
public class TicketHeaderWithReturn extends TicketContent2 {
    @SerializedName("global")
    private TicketHeaderLayout global;
    @SerializedName("valid")
    private TicketHeaderLayout valid;
    @SerializedName("warn")
    private TicketHeaderLayout warn;
    @SerializedName("future")
    private TicketHeaderLayout future;
    @SerializedName("invalid")
    private TicketHeaderLayout invalid;
    /**
     * The JSON keys use snake case, so these two fields are read under names that differ from
     * their Java names.
     */
    @SerializedName("return_trip_activation_pending")
    private TicketHeaderLayout returnTripActivationPending;
    @SerializedName("return_trip_valid")
    private TicketHeaderLayout returnTripValid;

    public final TicketHeaderLayout getGlobal() {
        return global;
    }

    public final TicketHeaderLayout getValid() {
        return valid;
    }

    public final TicketHeaderLayout getWarn() {
        return warn;
    }

    public final TicketHeaderLayout getFuture() {
        return future;
    }

    public final TicketHeaderLayout getInvalid() {
        return invalid;
    }

    public final TicketHeaderLayout getReturnTripActivationPending() {
        return returnTripActivationPending;
    }

    public final TicketHeaderLayout getReturnTripValid() {
        return returnTripValid;
    }
}
