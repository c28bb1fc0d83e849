package de.rendavia.mticket.model.ticket;

public class CountdownSecurityMethod extends TicketElement {
}
