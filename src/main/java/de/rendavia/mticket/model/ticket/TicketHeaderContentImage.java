package de.rendavia.mticket.model.ticket;

public class TicketHeaderContentImage extends TicketElement {
}
