package de.rendavia.mticket.exception;

/**
 * Exception thrown if a ticket with a given ID does not exist or does not have a ticket template
 *
 */
public class TicketNotFoundException extends Exception {

    private static final long serialVersionUID = 6103082174975999362L;

    /**
     * @param id id of non existing ticket
     */
    public TicketNotFoundException(String id) {
        // For example, an id of "42" gives the message "Ticket with id 42 does not exist or has no
        // template".
        super("Ticket with id " + id + " does not exist or has no template");
    }
}
