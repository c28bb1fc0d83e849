/*
 * Saves one ticket meta record off the main thread by updating its row through TicketMetaTable,
 * then hands the outcome to a SaveCallback in onPostExecute.
 */
package de.rendavia.mticket.peer.backendkey;

import android.content.Context;
import android.os.AsyncTask;

import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.ticket.BaseTicketMeta;

import java.lang.ref.WeakReference;

public final class SaveTicketMetaTask extends AsyncTask {

    private SaveCallback listener;
    /**
     * Held weakly so that a pending task does not keep the Context reachable.
     */
    private WeakReference<Context> contextRef;
    private BaseTicketMeta ticketMeta;

    public SaveTicketMetaTask(final SaveCallback listener, final Context ctx, final BaseTicketMeta ticketMeta) {
        this.listener = listener;
        this.contextRef = new WeakReference<Context>(ctx);
        this.ticketMeta = ticketMeta;
    }

    @Override
    protected Object doInBackground(final Object[] objects) {
        boolean success = false;
        if (!isCancelled()) {
            int updateCount = new TicketMetaTable(DatabaseProvider.getInstance(contextRef.get())).update(ticketMeta);
            // Success only when exactly one row changed; zero rows or a cancelled task report
            // false.
            if (updateCount == 1) success = true;
        }
        return success;
    }

    @Override
    protected void onPostExecute(final Object result) {
        if (!isCancelled()) listener.onSaved((Boolean) result);
    }
}
