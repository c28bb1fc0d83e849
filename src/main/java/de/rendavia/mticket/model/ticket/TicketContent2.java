package de.rendavia.mticket.model.ticket;

/**
 * The header of a ticket template: a TicketHeader, or a TicketHeaderWithReturn for "eos2.0"
 * (see TicketHeaderDeserializer).
 */
public abstract class TicketContent2 {
}
