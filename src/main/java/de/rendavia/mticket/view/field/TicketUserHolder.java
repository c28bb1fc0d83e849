package de.rendavia.mticket.view.field;

/**
 * A field that links a stored ticket user to the other fields of its block.
 */
public interface TicketUserHolder
{
    /**
     * Fills or clears the linked fields again from the current ticket user.
     */
    void refreshUserFields();

    /**
     * @return whether a ticket user is set
     */
    boolean hasTicketUser();
}
