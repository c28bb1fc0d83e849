package de.rendavia.mticket.model.ticket;

public class TicketHeaderContentCountupSecurity extends TicketElement {
}
