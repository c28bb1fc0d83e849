/*
 * Interface through which a ticket list reports a changed product.
 */
package de.rendavia.mticket.fragment.ticketlist;

import de.rendavia.mticket.model.product.BaseProduct;

interface TicketListCallback {
    public void onDataChanged(BaseProduct product);
}
