package de.rendavia.mticket.model.ticket;

public class TicketHeaderContentSecurityDots extends TicketElement {
}
