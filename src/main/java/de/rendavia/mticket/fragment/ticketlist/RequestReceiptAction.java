/*
 * A dialog choice that opens a receipt screen for the ticket's purchase by handing a new
 * ReceiptFragment to the row listener.
 */
package de.rendavia.mticket.fragment.ticketlist;

import android.content.DialogInterface;

import de.rendavia.mticket.common.DialogUtils;
import de.rendavia.mticket.fragment.receipt.ReceiptFragment;
import de.rendavia.mticket.model.ticket.BaseTicketMeta;

final class RequestReceiptAction extends DialogUtils.DialogChoice {

    final BaseTicketMeta meta;
    final TicketRowListener rowListener;

    RequestReceiptAction(CharSequence text, BaseTicketMeta meta, TicketRowListener rowListener) {
        super(text);
        this.meta = meta;
        this.rowListener = rowListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the purchase id is taken from the meta. TicketRowBinder adds this choice only when
        // that id is non-null.
        ReceiptFragment fragment = new ReceiptFragment(meta.getPurchaseId());
        rowListener.openReceipt(fragment);
    }
}
