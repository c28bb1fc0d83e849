package de.rendavia.mticket.model.ticket;

public class TicketHeaderContentText extends TicketElement {
}
