/*
 * Builds the body of a ticket fetch: server ids and ticket identifiers go into one tickets list,
 * and flags ask the backend for parameters and Aztec content depending on the active backend's
 * feature switches. The transient aztecRequested flag records whether an anonymous identifier was
 * added and is read through isMarked.
 */
package de.rendavia.mticket.model.bundle;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.model.ticket.TicketIdentifier;

import java.util.ArrayList;
import java.util.List;

/**
 * JSON data model that holds the list of tickets that are requested from the backend.
 *
 */
@SuppressWarnings({"unused", "SameParameterValue"})
public final class TicketRequest {

    public TicketRequest() {
        tickets = new ArrayList<>();
        provide_aztec_content = false;
        parameters = false;
        aztecRequested = false;

        // ticket parameters are requested whenever one of these backend features is active
        if (BackendManager.getActiveBackend().isTicketParametersEnabled() || BackendManager.getActiveBackend().isParameterDisplayEnabled() ||
                BackendManager.getActiveBackend().isParameterFilterEnabled()
                || BackendManager.getActiveBackend().isParameterValidationEnabled()) {
            parameters = true;
        }
    }

    // Holds plain server id strings and TicketIdentifier objects side by side, so its elements are
    // not of one type.
    private List<Object> tickets;

    private boolean provide_aztec_content;
    private boolean parameters;
    private boolean details;

    private transient boolean aztecRequested;

    public void addTickets(final List<String> serverIds) {
        if (serverIds == null) {
            return;
        }
        for (final String serverId : serverIds) {
            addTicket(serverId);
        }
    }

    public void addTicket(final String serverId) {
        if (serverId != null) {
            tickets.add(serverId);
        }
    }

    public void addTicketIdentifier(final TicketIdentifier ticket) {
        if (ticket != null) {
            tickets.add(ticket);
            if (ticket.isAnonymous()) {
                aztecRequested = true;
            }
        }
    }

    public void setDetails(final boolean details) {
        this.details = details;
        // Aztec content is only ever switched on here: a later setDetails(false) clears details
        // but leaves provide_aztec_content true.
        if (details && BackendManager.getActiveBackend().isAztecContentEnabled()) {
            provide_aztec_content = true;
        }
    }

    public boolean isMarked() {
        return aztecRequested;
    }
}
