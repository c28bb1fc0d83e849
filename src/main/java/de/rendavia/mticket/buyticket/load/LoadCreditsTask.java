/*
 * Reads the credit items stored for the active backend off the UI thread and delivers them to a
 * CreditsCallback on the UI thread, as an empty list if cancelled before the query. The Context is
 * held weakly, and the backend identifier is read when the task runs, not when it is built.
 */
package de.rendavia.mticket.buyticket.load;

import android.content.Context;
import android.os.AsyncTask;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.item.NamedItem;
import de.rendavia.mticket.peer.AbstractSqlitePeer;
import de.rendavia.mticket.peer.credit.CreditTable;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public final class LoadCreditsTask extends AsyncTask<Void, Void, ArrayList<NamedItem>> {
    private CreditsCallback listener;
    private WeakReference<Context> contextRef;

    public LoadCreditsTask(CreditsCallback listener, Context context) {
        this.listener = listener;
        this.contextRef = new WeakReference<>(context);
    }

    @Override
    protected ArrayList<NamedItem> doInBackground(Void... voids) {
        if(isCancelled()) {
            return new ArrayList<>();
        }
        AbstractSqlitePeer<NamedItem> table = new CreditTable(this.contextRef.get(),
                DatabaseProvider.getInstance(this.contextRef.get()),
                BackendManager.getActiveBackend().getIdentifier());
        // The query result is copied into a new ArrayList to match the task's result type.
        return new ArrayList<>(table.queryAll(null, true, null));
    }

    @Override
    protected void onPostExecute(ArrayList<NamedItem> tickets) {
        if(isCancelled()) {
            return;
        }
        if(tickets == null) {
            listener.onCreditsLoaded(new ArrayList<>());
        }
        else {
            listener.onCreditsLoaded(tickets);
        }
    }
}
