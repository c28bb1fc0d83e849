/*
 * Checks off the UI thread whether TicketMetaTable holds anonymous tickets and reports the answer
 * to a BooleanCallback on the UI thread. The Context is held weakly so the task does not keep it
 * alive.
 */
package de.rendavia.mticket.buyticket.load;

import android.content.Context;
import android.os.AsyncTask;

import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.peer.backendkey.TicketMetaTable;

import java.lang.ref.WeakReference;

public final class ExistsCheckTask extends AsyncTask<Void, Void, Boolean> {
    private BooleanCallback listener;
    private WeakReference<Context> contextRef;

    public ExistsCheckTask(BooleanCallback listener, Context context) {
        this.listener = listener;
        this.contextRef = new WeakReference<>(context);
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        if(isCancelled()) {
            return Boolean.FALSE;
        }
        TicketMetaTable table = new TicketMetaTable(DatabaseProvider.getInstance(contextRef.get()));
        return table.hasAnonymous();
    }

    @Override
    protected void onPostExecute(Boolean tickets) {
        if(isCancelled()) {
            return;
        }
        // A null Boolean is reported as false, since unboxing it into the callback's boolean
        // parameter would throw a NullPointerException.
        if(tickets == null) {
            listener.onBooleanResult(false);
        }
        else {
            listener.onBooleanResult(tickets);
        }
    }
}
