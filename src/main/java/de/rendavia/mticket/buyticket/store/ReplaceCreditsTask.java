/*
 * Replaces the stored credit items for the active backend with the given list on a background
 * thread via CreditTable.replaceList. Nothing is reported back, so the caller cannot observe
 * completion.
 */
package de.rendavia.mticket.buyticket.store;

import android.content.Context;
import android.os.AsyncTask;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.item.NamedItem;
import de.rendavia.mticket.peer.credit.CreditTable;

import java.lang.ref.WeakReference;
import java.util.List;

public final class ReplaceCreditsTask extends AsyncTask<Void, Void, Void> {
    private  WeakReference<Context> contextRef;
    private List<NamedItem> tickets;

    public ReplaceCreditsTask(Context context, List<NamedItem> tickets) {
        this.contextRef = new WeakReference<>(context);
        this.tickets = tickets;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        if(isCancelled()) {
            return null;
        }
        // The backend identifier is read here, when the task runs, so a backend switch between
        // construction and execution targets the new backend.
        CreditTable table = new CreditTable(this.contextRef.get(),
                DatabaseProvider.getInstance(this.contextRef.get()),
                BackendManager.getActiveBackend().getIdentifier());
        table.replaceList(this.tickets);
        return null;
    }
}
