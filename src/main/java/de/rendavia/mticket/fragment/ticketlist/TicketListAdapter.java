/*
 * Shows one RecyclerView row per ticket meta from a list held by reference. Every row gets the
 * same label as its category, and every holder gets the same DownloadCallback. Binding is handed
 * to the static helpers of the top-level TicketRowBinder class. Its simple name is shadowed here
 * by the nested interface, so it is written with its package.
 */
package de.rendavia.mticket.fragment.ticketlist;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import de.rendavia.mticket.model.ticket.BaseTicketMeta;
import de.rendavia.mticket.ticket.DownloadCallback;
import de.tickeos.mobile.android.R;

import java.util.List;

/**
 * An adapter used for ticket list entries.
 */
public final class TicketListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The tickets shown by this adapter.
     */
    private List<BaseTicketMeta> tickets;
    /**
     * Passed unchanged to every row as its category string.
     */
    private String label;
    /**
     * A listener which listens for interaction with one or multiple ticket rows in the presented list.
     */
    private final TicketRowListener listener;
    /**
     * A reference to the actions which are available on ticket rows.
     */
    private final DownloadCallback ticketActions;

    public TicketListAdapter(List<BaseTicketMeta> baseTicketMetas, String label, final TicketRowListener listener, final DownloadCallback ticketActions) {
        this.tickets = baseTicketMetas;
        this.label = label;
        this.listener = listener;
        this.ticketActions = ticketActions;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_ticketlist_row, parent, false);
        // Each holder keeps the adapter's DownloadCallback for every ticket it is later bound to.
        return new TicketViewHolder(view, ticketActions);
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder viewHolder, final int position) {
        // There is no null check here, because getItemCount reports zero for a null list and
        // RecyclerView then binds nothing.
        final BaseTicketMeta mticket = tickets.get(position);
        if (viewHolder instanceof TicketRowBinder) {
            ((TicketRowBinder) viewHolder).bind(listener, mticket, label);
        }
    }

    @Override
    public int getItemCount() {
        return tickets != null ? tickets.size() : 0;
    }

    /**
     * This nested interface shares its simple name with the top-level TicketRowBinder class used
     * in bind.
     */
    interface TicketRowBinder {
        void bind(TicketRowListener listener, final BaseTicketMeta boundTicket, final String boundCategory);
    }

    public static final class TicketViewHolder extends RecyclerView.ViewHolder implements TicketRowBinder {

        private DownloadCallback actions;

        TicketViewHolder(@NonNull final View itemView, final DownloadCallback actions) {
            super(itemView);
            this.actions = actions;
        }

        @Override
        public void bind(TicketRowListener listener, final BaseTicketMeta boundTicket, final String boundCategory) {
            // A row holder is created on every bind rather than kept in the view holder, and the
            // listener is attached even when the ticket is null.
            final TicketRowHolder rowHolder = de.rendavia.mticket.fragment.ticketlist.TicketRowBinder.createRowHolder(itemView, listener);

            // For a null ticket the row is not filled, so it keeps its previous content.
            if (boundTicket != null) {
                de.rendavia.mticket.fragment.ticketlist.TicketRowBinder.bindTicketRow(itemView.getContext(), rowHolder, boundTicket, boundCategory, actions);
            }
        }
    }

}
