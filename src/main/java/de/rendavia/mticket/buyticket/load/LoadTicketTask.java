/*
 * Looks up one product by its ProductKey off the UI thread and passes it, or null, to the nested
 * TicketLoadCallback on the UI thread.
 */
package de.rendavia.mticket.buyticket.load;

import android.content.Context;
import android.os.AsyncTask;

import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.product.BaseProduct;
import de.rendavia.mticket.model.product.ProductKey;
import de.rendavia.mticket.peer.product.ProductTable;

import java.lang.ref.WeakReference;

public final class LoadTicketTask extends AsyncTask<Void, Void, BaseProduct> {
    private TicketLoadCallback listener;
    private WeakReference<Context> contextRef;
    private ProductKey query;

    public LoadTicketTask(TicketLoadCallback listener, Context context, ProductKey query) {
        this.listener = listener;
        this.contextRef = new WeakReference<>(context);
        this.query = query;
    }

    @Override
    protected BaseProduct doInBackground(Void... voids) {
        // A null key skips the database and yields null, which the callback then receives.
        if(isCancelled() || (query == null)) {
            return null;
        }
        ProductTable table = new ProductTable(DatabaseProvider.getInstance(this.contextRef.get()));
        return table.findByIdentifier(query);
    }

    @Override
    protected void onPostExecute(BaseProduct ticket) {
        if(isCancelled()) {
            return;
        }
        // Both branches pass the same value, so the callback gets null when the key was null or no
        // product was found.
        if(ticket == null) {
            listener.onTicketLoaded(null);
        }
        else {
            listener.onTicketLoaded(ticket);
        }
    }

    /**
     * Implemented by callers of this task; its argument may be null.
     */
    public interface TicketLoadCallback {
        void onTicketLoaded(BaseProduct ticket);
    }
}
