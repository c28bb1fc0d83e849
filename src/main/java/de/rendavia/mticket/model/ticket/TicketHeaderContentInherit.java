/*
 * Adds no fields: only the type, width and margins of TicketElement.
 */
package de.rendavia.mticket.model.ticket;

public class TicketHeaderContentInherit extends TicketElement {
}
