package de.rendavia.mticket.model.ticket;

public class ColorElement extends TicketElement {
}
