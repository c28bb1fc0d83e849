/*
 * Callbacks through which ticket row actions hand a prepared product, receipt or external product
 * fragment to the host to display.
 */
package de.rendavia.mticket.fragment.ticketlist;

import de.rendavia.mticket.buyticket.product.ExternalProductFragment;
import de.rendavia.mticket.buyticket.product.ProductFragment;
import de.rendavia.mticket.fragment.receipt.ReceiptFragment;

public interface TicketRowListener {
    void openProduct(ProductFragment fragment);

    void openReceipt(ReceiptFragment fragment);

    void openExternalProduct(ExternalProductFragment fragment);
}
