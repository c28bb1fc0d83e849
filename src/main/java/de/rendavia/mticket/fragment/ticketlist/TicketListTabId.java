/*
 * Maps each ticket list tab to a fixed int through toInt, and back through fromInt, which returns
 * null when no tab has that int.
 */
package de.rendavia.mticket.fragment.ticketlist;

public enum TicketListTabId {
    VALID(0),

    CREDIT(1),

    EXPIRED(2);

    public static TicketListTabId fromInt(int value) {
        for (TicketListTabId entry : TicketListTabId.values()) {
            if (entry.toInt() == value) {
                return entry;
            }
        }

        return null;
    }

    private final int page;

    TicketListTabId(int page) {
        this.page = page;
    }

    public final int toInt() {
        return this.page;
    }
}
