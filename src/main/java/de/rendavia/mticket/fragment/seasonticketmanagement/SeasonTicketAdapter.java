/*
 * Binds a list of season tickets to RecyclerView rows, each showing the ticket's name and a
 * product description. A tap loads the ticket's product through a caching provider and hands it to
 * OpenProductCallback, which reads this adapter's fragment and context. A long press asks for
 * confirmation, then deletes the ticket from customer storage and drops the row once the delete
 * succeeds. The ticket list is held by reference and changed in place.
 */
package de.rendavia.mticket.fragment.seasonticketmanagement;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import de.rendavia.mticket.BaseFragment;
import de.rendavia.mticket.ErrorDialog;
import de.rendavia.mticket.TickeosLibrary;
import de.rendavia.mticket.model.product.BaseProduct;
import de.rendavia.mticket.model.product.ProductTextBuilder;
import de.rendavia.mticket.model.seasonticket.SeasonTicket;
import de.rendavia.mticket.peer.product.CachingProductProvider;
import de.rendavia.mticket.peer.storage.DeleteStorageCallback;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.tickeos.mobile.android.R;

import java.util.List;

final class SeasonTicketAdapter extends RecyclerView.Adapter {

    private final List<SeasonTicket> tickets;
    private final List<BaseProduct> products;
    /**
     * Package-visible so OpenProductCallback can reach the fragment manager and show dialogs with
     * the same context.
     */
    final BaseFragment fragment;
    final Context context;

    public SeasonTicketAdapter(BaseFragment fragment, List<SeasonTicket> tickets,
            List<BaseProduct> products) {
        this.fragment = fragment;
        // Read once here, so the adapter should be built while the fragment is attached;
        // getContext() returns null otherwise, and the dialogs, strings and descriptions built
        // later depend on this field.
        context = fragment.getContext();
        this.tickets = tickets;
        this.products = products;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_season_ticket_row, parent, false);
        return new SeasonTicketViewHolder(view);
    }

    @Override
    public final void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        SeasonTicketViewHolder viewHolder = (SeasonTicketViewHolder) holder;
        SeasonTicket ticket = tickets.get(position);

        // A row is clickable only if some product's key equals the ticket config's product key;
        // with a null list no row is. Example: ticket key K against products [A, K] matches,
        // against [A] it does not.
        boolean hasProduct = products != null && products.stream().anyMatch(p -> p.getProductKey().equals(ticket.getConfig().getProductKey()));
        if (hasProduct) {
            viewHolder.rowLayout.setOnClickListener(v -> openProduct(ticket, v));
        } else {
            // Listeners are set or cleared on every bind because a recycled holder still carries
            // the listener of the row it showed before.
            viewHolder.rowLayout.setOnClickListener(null);
        }
        viewHolder.rowLayout.setOnLongClickListener(v -> showDeleteDialog(ticket, v));

        viewHolder.nameView.setText(ticket.getConfig().getSeasonTicketName());
        viewHolder.descriptionView.setText(ProductTextBuilder.describeProduct(context, ticket.getConfig(), products));
    }

    private boolean showDeleteDialog(SeasonTicket ticket, View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(String.format(context.getString(R.string.tickeos_seasonticket_confirm_delete_message), ticket.getConfig().getSeasonTicketName()));
        builder.setPositiveButton(context.getString(R.string.dialog_delete),
                (di, i) -> onDeleteConfirmed(ticket, di, i));
        builder.setNegativeButton(context.getString(R.string.dialog_cancel), null);
        builder.create().show();
        // Returning true consumes the long press, so no click fires after it.
        return true;
    }

    /**
     * Removes the ticket's entry from the "season_ticket" customer storage, keyed by its GUID. Once
     * the delete has succeeded the row is dropped, whatever the count of local records deleted
     * (the listed entries come from the server and need not be stored locally).
     */
    private void onDeleteConfirmed(SeasonTicket ticket, DialogInterface di, int i) {
        TickeosLibrary.deleteFromCustomerStorage(context,
                "season_ticket",
                ticket.getGuid(),
                new DeleteStorageCallback() {
                    @Override
                    public void onDeleted(int count) {
                        // List.remove(Object) finds the ticket by equals rather than by position,
                        // so it still removes the right entry if the list changed while the
                        // request ran; the whole list is then rebound.
                        tickets.remove(ticket);
                        notifyDataSetChanged();
                    }

                    @Override
                    public void onError(HttpResponseStatus status) {
                        ErrorDialog.buildErrorDialog(context, status).create().show();
                    }
                });
    }

    private void openProduct(SeasonTicket ticket, View v) {
        // A new provider is made per tap, keyed by the same product key that enabled the click.
        CachingProductProvider productProvider = new CachingProductProvider(context);
        productProvider.loadProduct(ticket.getConfig().getProductKey(), new OpenProductCallback(this, ticket));
    }

    @Override
    public final int getItemCount() {
        return tickets.size();
    }

    public final class SeasonTicketViewHolder extends RecyclerView.ViewHolder {

        public ViewGroup rowLayout;
        public TextView nameView;
        public TextView descriptionView;

        public SeasonTicketViewHolder(View v) {
            super(v);
            rowLayout = (ViewGroup) v.findViewById(R.id.tickeos_season_ticket_row);
            nameView = (TextView) v.findViewById(R.id.tickeos_season_ticket_name);
            descriptionView = (TextView) v.findViewById(R.id.tickeos_season_ticket_description);
        }
    }
}
