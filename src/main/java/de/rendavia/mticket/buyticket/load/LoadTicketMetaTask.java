/*
 * Fetches the ticket metadata for one purchase id off the UI thread and passes it to a
 * TicketMetaCallback, with a running flag that callers can poll through isRunning.
 */
package de.rendavia.mticket.buyticket.load;

import android.content.Context;
import android.os.AsyncTask;

import androidx.annotation.NonNull;

import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.ticket.BaseTicketMeta;
import de.rendavia.mticket.peer.backendkey.TicketMetaTable;

import java.lang.ref.WeakReference;

public final class LoadTicketMetaTask extends AsyncTask<Void, Void, BaseTicketMeta> {
    private TicketMetaCallback listener;
    private WeakReference<Context> contextRef;
    private String key;
    private boolean running = false;

    /**
     * key must not be null; it is passed as given to getByPurchaseId.
     */
    public LoadTicketMetaTask(TicketMetaCallback listener, Context context, @NonNull String key) {
        this.listener = listener;
        this.contextRef = new WeakReference<>(context);
        this.key = key;
    }

    @Override
    protected void onPreExecute() {
        running = true;
        super.onPreExecute();
    }

    @Override
    protected void onCancelled() {
        running = false;
        super.onCancelled();
    }

    /**
     * True from onPreExecute until delivery or cancellation.
     */
    public boolean isRunning() {
        return running;
    }

    @Override
    protected BaseTicketMeta doInBackground(Void... voids) {
        if(isCancelled()) {
            return null;
        }
        String myKey = this.key;
        TicketMetaTable table = new TicketMetaTable(DatabaseProvider.getInstance(this.contextRef.get()));
        return table.getByPurchaseId(myKey);
    }

    @Override
    protected void onPostExecute(BaseTicketMeta ticket) {
        if(isCancelled()) {
            return;
        }
        // Whatever getByPurchaseId returned, null included, reaches the listener unchanged, so the
        // listener must handle null.
        listener.onTicketMetaLoaded(ticket);
        running = false;
    }
}
