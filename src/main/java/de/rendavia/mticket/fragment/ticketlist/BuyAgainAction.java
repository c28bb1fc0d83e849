/*
 * A dialog choice that reopens the purchase flow for a ticket's product. If the ticket meta has no
 * rebuy action, a default one is built from the meta's parameters and appended to its ticket
 * actions. The origin is then logged, and the row listener receives either an internal or an
 * external product fragment, depending on whether that action is active.
 */
package de.rendavia.mticket.fragment.ticketlist;

import android.content.DialogInterface;

import de.rendavia.mticket.buyticket.product.ExternalProductFragment;
import de.rendavia.mticket.buyticket.product.ProductFragment;
import de.rendavia.mticket.common.DialogUtils;
import de.rendavia.mticket.model.ticket.BaseTicketMeta;
import de.rendavia.mticket.model.ticket.entry.AbstractTicket;
import de.rendavia.mticket.model.ticket.entry.ExternalProductTicket;
import de.rendavia.mticket.model.ticket.entry.TickeosProductTicket;

import java.util.List;

final class BuyAgainAction extends DialogUtils.DialogChoice {
    final BaseTicketMeta meta;
    final TicketRowListener rowListener;

    BuyAgainAction(CharSequence text, BaseTicketMeta meta, TicketRowListener rowListener) {
        super(text);
        this.meta = meta;
        this.rowListener = rowListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // If there is no next action set, try to create one
        if (meta.getRebuyNextAction() == null) {
            // Create a default instance with tickeos rebuy
            TickeosProductTicket tickeosProductTicket = new TickeosProductTicket();
            tickeosProductTicket.setAction("PRODUCT_TICKEOS_REBUY");
            tickeosProductTicket.setCartProduct(meta.getParameters());

            // Put default instance into ticket actions
            List<AbstractTicket> actions = meta.getTicketActions();
            // The default is appended to the meta's own action list and written back through
            // setTicketActions before getRebuyNextAction is read again below.
            actions.add(tickeosProductTicket);
            meta.setTicketActions(actions);
        }

        // Log Origin
        String rebuyOrigin = meta.isExpired() ? "rebuy_history" : "rebuy_ticketlist";
        // The origin is logged before any fragment is created, so it is recorded on both branches.
        meta.getRebuyNextAction().logOrigin(rebuyOrigin);
        // An inactive action is cast to TickeosProductTicket and an active one to
        // ExternalProductTicket. An action of the other type would throw ClassCastException here.
        if (!meta.getRebuyNextAction().isActive()) {
            ProductFragment mFragment = new ProductFragment();
            mFragment.setTicketAction((TickeosProductTicket) meta.getRebuyNextAction());
            rowListener.openProduct(mFragment);
        } else {
            ExternalProductFragment mFragment = new ExternalProductFragment();
            mFragment.setTicketProduct((ExternalProductTicket) meta.getRebuyNextAction());
            rowListener.openExternalProduct(mFragment);
        }
    }
}
