/*
 * A dialog choice that asks the TicketNotifier for the given context to show a notification for
 * this ticket.
 */
package de.rendavia.mticket.fragment.ticketlist;

import android.content.Context;
import android.content.DialogInterface;

import de.rendavia.mticket.common.DialogUtils;
import de.rendavia.mticket.model.ticket.BaseTicketMeta;
import de.rendavia.mticket.ticket.TicketNotifier;

final class ShowNotificationAction extends DialogUtils.DialogChoice {
    final Context context;
    final BaseTicketMeta meta;

    ShowNotificationAction(CharSequence text, Context context, BaseTicketMeta meta) {
        super(text);
        this.context = context;
        this.meta = meta;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The notifier is fetched through getInstance on every click rather than kept in a field.
        TicketNotifier.getInstance(context).show(meta);
    }
}
