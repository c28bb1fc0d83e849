/*
 * A dialog choice that reopens the transfer confirmation for a ticket owned by another device.
 */
package de.rendavia.mticket.fragment.ticketlist;

import android.content.Context;
import android.content.DialogInterface;

import de.rendavia.mticket.common.DialogUtils;
import de.rendavia.mticket.model.ticket.BaseTicketMeta;
import de.rendavia.mticket.ticket.DownloadCallback;

final class TransferTicketAction extends DialogUtils.DialogChoice {
    final BaseTicketMeta meta;
    final Context context;
    final DownloadCallback callback;

    TransferTicketAction(CharSequence text, BaseTicketMeta meta, Context context, DownloadCallback callback) {
        super(text);
        this.meta = meta;
        this.context = context;
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // This delegates to the shared dialog, so confirming here starts the same meta download,
        // with the same callback, as tapping the row.
        TicketRowBinder.showTransferDialog(context, meta, callback);
    }
}
