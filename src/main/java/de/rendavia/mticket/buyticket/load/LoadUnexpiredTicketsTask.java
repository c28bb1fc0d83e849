/*
 * Reads the ticket metadata list from TicketMetaTable.getAll off the UI thread and passes it to an
 * UnexpiredTicketsCallback on the UI thread, holding the Context only weakly.
 */
package de.rendavia.mticket.buyticket.load;

import android.content.Context;
import android.os.AsyncTask;

import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.ticket.BaseTicketMeta;
import de.rendavia.mticket.peer.backendkey.TicketMetaTable;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public final class LoadUnexpiredTicketsTask extends AsyncTask<Void, Void, List<BaseTicketMeta>> {
    private UnexpiredTicketsCallback listener;
    private WeakReference<Context> contextRef;

    public LoadUnexpiredTicketsTask(UnexpiredTicketsCallback listener, Context context) {
        this.listener = listener;
        this.contextRef = new WeakReference<>(context);
    }

    @Override
    protected List<BaseTicketMeta> doInBackground(Void... voids) {
        if(isCancelled()) {
            return new ArrayList<>();
        }
        TicketMetaTable table = new TicketMetaTable(DatabaseProvider.getInstance(this.contextRef.get()));
        return table.getAll();
    }

    @Override
    protected void onPostExecute(List<BaseTicketMeta> tickets) {
        if(isCancelled()) {
            return;
        }
        // Null is replaced with an empty list, so the callback never receives null.
        if(tickets == null) {
            listener.onUnexpiredTicketsLoaded(new ArrayList<>());
        }
        else {
            listener.onUnexpiredTicketsLoaded(tickets);
        }
    }
}
