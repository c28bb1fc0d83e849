package de.rendavia.mticket.model.ticket;

public class TicketHeaderContentGyroscopeImage extends TicketElement {
}
