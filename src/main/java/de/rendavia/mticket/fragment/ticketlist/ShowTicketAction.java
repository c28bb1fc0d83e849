/*
 * A dialog choice that opens a ticket, following the same decision order as a plain tap in
 * TicketRowBinder. It logs two list item events, then does one of three things: shows a
 * download-failed dialog, shows the transfer dialog when the ticket belongs to another device, or
 * displays the ticket when a template exists.
 */
package de.rendavia.mticket.fragment.ticketlist;

import android.content.Context;
import android.content.DialogInterface;

import de.rendavia.mticket.TickeosLibrary;
import de.rendavia.mticket.common.DialogUtils;
import de.rendavia.mticket.exception.TicketNotFoundException;
import de.rendavia.mticket.model.ticket.BaseTicketMeta;
import de.rendavia.mticket.ticket.DownloadCallback;
import de.rendavia.mticket.tracking.TrackerRegistry;
import de.tickeos.mobile.android.R;

final class ShowTicketAction extends DialogUtils.DialogChoice {
    final Context context;
    final BaseTicketMeta meta;
    final String trackingName;
    final DownloadCallback callback;

    ShowTicketAction(CharSequence text, Context context, BaseTicketMeta meta, String trackingName, DownloadCallback callback) {
        super(text);
        this.context = context;
        this.meta = meta;
        this.trackingName = trackingName;
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The purchase-dialog event is logged first and the caller's tracking name second, so this
        // path records one more event than a row tap does.
        TrackerRegistry.getTracker().trackListItemEvent(context.getString(R.string.tickeos_tracking_ticket_list_listitem_purchase_dialog), null);
        TrackerRegistry.getTracker().trackListItemEvent(trackingName, null);
        // The checks run in order, so a download error takes priority over the device check. A
        // ticket with no error, on this device and without a template, gets no reaction.
        if (meta.hasDownloadError()) {
            TickeosLibrary.buildDownloadFailedTicketDialog(context, meta).show();
            TrackerRegistry.getTracker().trackErrorEvent("global", context.getString(R.string.error_ticket_downlaod_failed));
        } else if (!meta.isTicketForThisDevice(context)) {
            TicketRowBinder.showTransferDialog(context, meta, callback);
        } else if (meta.hasTemplate()) {
            // A TicketNotFoundException from showTicket is caught and ignored, so the click ends
            // with no dialog and no message.
            try {
                TickeosLibrary.showTicket(context, meta.getPurchaseId());
            } catch (TicketNotFoundException ignored) {

            }
        }
    }
}
