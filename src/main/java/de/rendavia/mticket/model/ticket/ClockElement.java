package de.rendavia.mticket.model.ticket;

public class ClockElement extends TicketElement {
}
