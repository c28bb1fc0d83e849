/*
 * Background task that reads the saved favorites from the database and hands them to a listener on
 * the UI thread. doInBackground runs off the main thread and returns an empty list when the task
 * is cancelled or the context is gone. onPostExecute then passes the result on unless the task was
 * cancelled. The listener is held strongly and the context only weakly.
 */
package de.rendavia.mticket.buyticket.productlist;

import android.content.Context;
import android.os.AsyncTask;

import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.product.Favorite;
import de.rendavia.mticket.peer.product.FavoriteDao;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public final class LoadProductsTask extends AsyncTask<Void, Void, ArrayList<Favorite>> {
    /**
     * Calls {@link ProductsLoadedListener#onProductsLoaded(ArrayList)}.
     */
    private ProductsLoadedListener listener;
    /**
     * Context.
     */
    private WeakReference<Context> contextRef;

    @Override
    protected final ArrayList<Favorite> doInBackground(Void... params) {
        if (isCancelled()) {
            return new ArrayList<>();
        }
        // The weak reference may have been cleared once the screen that started the task is gone;
        // an empty list is then returned instead of touching the database.
        Context context = contextRef.get();
        if (context == null) {
            return new ArrayList<>();
        }
        DatabaseProvider databaseProvider = DatabaseProvider.getInstance(context.getApplicationContext());
        return new FavoriteDao(databaseProvider).getFavorites();
    }

    @Override
    protected final void onPostExecute(ArrayList<Favorite> result) {
        if (isCancelled()) return;
        // A null result is swapped for an empty list, so the listener is never given null.
        if (result == null) {
            listener.onProductsLoaded(new ArrayList<>());
        } else {
            listener.onProductsLoaded(result);
        }
    }

    /**
     * Constructor.
     *
     * @param listener listener to call {@link ProductsLoadedListener#onProductsLoaded(ArrayList)} on
     * @param ctx      Context
     */
    public LoadProductsTask(ProductsLoadedListener listener, Context ctx) {
        this.listener = listener;
        this.contextRef = new WeakReference<>(ctx);
    }
}
