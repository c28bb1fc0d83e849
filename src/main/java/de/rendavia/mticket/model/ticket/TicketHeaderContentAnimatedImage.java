package de.rendavia.mticket.model.ticket;

public class TicketHeaderContentAnimatedImage extends TicketElement {
}
