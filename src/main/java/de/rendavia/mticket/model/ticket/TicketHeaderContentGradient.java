package de.rendavia.mticket.model.ticket;

public class TicketHeaderContentGradient extends TicketElement {
}
