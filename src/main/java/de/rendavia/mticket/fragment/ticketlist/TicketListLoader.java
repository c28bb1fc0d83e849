package de.rendavia.mticket.fragment.ticketlist;

import android.content.Context;
import android.os.AsyncTask;

import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.ticket.BaseTicketMeta;
import de.rendavia.mticket.peer.backendkey.TicketMetaTable;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Asynchronous ticket loader. The tabId arguments is used to determine what type of tickets shall be loaded from the
 * database.
 */
public final class TicketListLoader extends AsyncTask {
    private TicketListCallback2 callback;
    private WeakReference<Context> contextRef;
    private TicketListTabId tabId;


    public TicketListLoader(TicketListCallback2 callback, final Context context, final TicketListTabId tabId) {
        this.callback = callback;
        this.contextRef = new WeakReference<>(context);
        this.tabId = tabId;
    }

    /**
     * Delivers the loaded tickets to the callback unless the task was cancelled.
     *
     * @param tickets a result list, may be empty
     */
    @Override
    protected void onPostExecute(Object tickets) {
        // The raw AsyncTask type forces this unchecked cast of the result.
        final List<BaseTicketMeta> tickets1 = (List<BaseTicketMeta>) tickets;
        if (!isCancelled()) {
            // A null result is delivered as an empty list, so the callback never receives null.
            if (tickets == null) {
                callback.setTickets(new ArrayList<>());
                return;
            }

            callback.setTickets(tickets1);
        }
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        // An early cancellation returns an empty list; onPostExecute then skips delivery anyway.
        if (isCancelled()) {
            return new ArrayList<BaseTicketMeta>();
        }

        final TicketListTabId tabId = this.tabId;
        // Returns an empty list if the context was already collected.
        final Context refContext = contextRef.get();
        if (refContext == null) {
            return new ArrayList<BaseTicketMeta>();
        }
        final Context context = refContext.getApplicationContext();

        final List<BaseTicketMeta> tickets;

        final DatabaseProvider provider = DatabaseProvider.getInstance(context);
        final TicketMetaTable table = new TicketMetaTable(provider);

        // Only VALID and EXPIRED are loadable; any other tab id throws.
        switch (tabId) {
            case VALID:
                // getAll() returns only the ticket metas that are still valid.
                tickets = table.getAll();
                return tickets;

            case EXPIRED:
                tickets = table.getExpired();
                return tickets;

            default:
                throw new IllegalStateException("tabId == " + tabId);
        }
    }
}
