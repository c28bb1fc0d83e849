package de.rendavia.mticket.model.ticket;

/**
 * A countdown to the end of the current ticket status ("countdown_security_method").
 */
public class CountdownSecurityMethod extends TicketHeaderContentTextSchemata {
}
