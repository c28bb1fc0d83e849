/*
 * Looks up the products for a list of product keys off the UI thread and delivers them to an
 * EntriesCallback on the UI thread, as an empty list if the task was cancelled first.
 */
package de.rendavia.mticket.buyticket.load;

import android.content.Context;
import android.os.AsyncTask;

import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.product.BaseProduct;
import de.rendavia.mticket.model.product.ProductKey;
import de.rendavia.mticket.peer.product.ProductTable;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public final class LoadTicketListTask extends AsyncTask<Void, Void, ArrayList<BaseProduct>> {
    private EntriesCallback listener;
    private WeakReference<Context> contextRef;
    /**
     * Kept by reference, so changes the caller makes to this list before doInBackground reads it
     * are seen by the lookup.
     */
    private List<ProductKey> entries;

    public LoadTicketListTask(EntriesCallback listener, Context context, List<ProductKey> entries) {
        this.listener = listener;
        this.contextRef = new WeakReference<>(context);
        this.entries = entries;
    }

    @Override
    protected ArrayList<BaseProduct> doInBackground(Void... voids) {
        if(isCancelled()) {
            return new ArrayList<>();
        }
        List<ProductKey> tickets = this.entries;
        ProductTable table = new ProductTable(DatabaseProvider.getInstance(this.contextRef.get()));
        return new ArrayList<>(table.findByIdentifiers(tickets));
    }

    @Override
    protected void onPostExecute(ArrayList<BaseProduct> tickets) {
        if(isCancelled()) {
            return;
        }
        // Null becomes an empty list, so the callback never gets null.
        if(tickets == null) {
            listener.onEntriesLoaded(new ArrayList<>());
        }
        else {
            listener.onEntriesLoaded(tickets);
        }
    }
}
