/*
 * Background task that stores the order of a whole favorites list and then broadcasts that
 * favorites changed. Only the first list argument is read. The context is kept as the application
 * context inside a weak reference, and each use dereferences it again.
 */
package de.rendavia.mticket.buyticket.productlist;

import android.content.Context;
import android.os.AsyncTask;

import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.product.Favorite;
import de.rendavia.mticket.peer.product.FavoriteDao;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public final class SaveProductListTask extends AsyncTask<ArrayList<Favorite>, Void, Void> {
    /**
     * Saves a complete List of products.
     */
    private WeakReference<Context> contextRef;

    @Override
    protected final Void doInBackground(ArrayList<Favorite>... arg0) {
        if (isCancelled()) {
            return null;
        }
        // Only the first vararg is used; any further lists passed to execute are ignored.
        ArrayList<Favorite> items = arg0[0];
        // The application context is held, so it outlives the calling screen.
        DatabaseProvider databaseProvider = DatabaseProvider.getInstance(contextRef.get().getApplicationContext());
        // The order is written before the broadcast goes out, so receivers read the new order.
        new FavoriteDao(databaseProvider).saveOrder(items);
        FavoriteDao.sendChangeBroadcast(contextRef.get());
        return null;
    }

    /**
     * Constructor.
     *
     * @param ctx Context
     */
    public SaveProductListTask(Context ctx) {
        this.contextRef = new WeakReference<>(ctx.getApplicationContext());
    }
}
