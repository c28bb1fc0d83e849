/*
 * Picks the most recently purchased ticket metadata, preferring tickets already valid at server
 * time and topping up with not-yet-valid ones, and delivers at most count entries to a
 * TicketListCallback on the UI thread.
 */
package de.rendavia.mticket.buyticket.load;

import android.content.Context;
import android.os.AsyncTask;

import de.rendavia.mticket.common.ServerTime;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.ticket.BaseTicketMeta;
import de.rendavia.mticket.peer.backendkey.TicketMetaTable;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public final class LoadRecentTicketsTask extends AsyncTask<Void, Void, List<BaseTicketMeta>> {
    private TicketListCallback listener;
    private WeakReference<Context> contextRef;
    /**
     * Set to 1 in the constructor and not changed in this class, so at most one ticket is
     * delivered.
     */
    private int count;

    public LoadRecentTicketsTask(TicketListCallback listener, Context context) {
        this.listener = listener;
        this.contextRef = new WeakReference<>(context);
        this.count = 1;
    }

    @Override
    protected List<BaseTicketMeta> doInBackground(Void... voids) {
        if(isCancelled()) {
            return new ArrayList<>();
        }
        // Reading count once keeps both queries and the trim on the same value.
        int myCount = this.count;
        TicketMetaTable table = new TicketMetaTable(DatabaseProvider.getInstance(this.contextRef.get()));
        // First, try to get the most recently purchased tickets that are already valid
        List<BaseTicketMeta> tickets = table.query(
                TicketMetaTable.Column.VALIDITY_BEGIN + " <= ?",
                new String[] { String.valueOf(ServerTime.getServerTimeMillis()) },
                String.valueOf(myCount),
                TicketMetaTable.Column.PURCHASE_DATETIME + " DESC");
        // Fewer valid tickets than wanted triggers the top-up; the list returned by the first
        // query must allow addAll. Each query reads server time afresh, so the two cutoffs can
        // differ slightly.
        if(tickets.size() < myCount) {
            // If we don't have enough, fill up with tickets that are not yet valid
            tickets.addAll(table.query(
                    TicketMetaTable.Column.VALIDITY_BEGIN + " > ?",
                    new String[] { String.valueOf(ServerTime.getServerTimeMillis()) },
                    String.valueOf(myCount),
                    TicketMetaTable.Column.PURCHASE_DATETIME + " DESC"));
            // Trim example: with count 3, one valid ticket plus three future ones makes 4, and
            // subList keeps the first 3, so valid tickets stay ahead of future ones.
            if(tickets.size() > myCount) {
                tickets = tickets.subList(0, myCount);
            }
        }
        return tickets;
    }

    @Override
    protected void onPostExecute(List<BaseTicketMeta> tickets) {
        if(isCancelled()) {
            return;
        }
        if(tickets == null) {
            listener.onTicketsLoaded(new ArrayList<>());
        }
        else {
            listener.onTicketsLoaded(tickets);
        }
    }
}
