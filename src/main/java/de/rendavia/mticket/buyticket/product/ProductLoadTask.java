/*
 * Reads one favorite by id from the database off the main thread and reports it to a
 * ProductLoadCallback on the main thread. The constructor stores the callback, a weak context
 * reference and the id. Execute runs the lookup, and cancelling the task stops the callback.
 */
package de.rendavia.mticket.buyticket.product;

import android.content.Context;
import android.os.AsyncTask;

import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.product.Favorite;
import de.rendavia.mticket.peer.product.FavoriteDao;

import java.lang.ref.WeakReference;

/**
 * Loads a Favorite product from the Database.
 */
public final class ProductLoadTask extends AsyncTask<Void, Void, Favorite> {
    private ProductLoadCallback callback;
    private WeakReference<Context> contextRef;
    private long productId;

    public interface ProductLoadCallback {
        void onProductLoaded(Favorite favorite);
    }

    public ProductLoadTask(ProductLoadCallback cb, Context context, long id) {
        callback = cb;
        contextRef = new WeakReference<>(context);
        productId = id;
    }

    /**
     * Load the data from backing store, IO intensive.
     *
     * @param params unused
     * @return selected favorite
     */
    @Override
    protected Favorite doInBackground(Void... params) {
        // Skips the database work when the task was cancelled before it started.
        if (isCancelled()) {
            return null;
        }
        DatabaseProvider db = DatabaseProvider.getInstance(contextRef.get());
        FavoriteDao favDao = new FavoriteDao(db);
        return favDao.findById(productId);
    }

    @Override
    protected final void onPostExecute(Favorite topSellerFavorite) {
        if (isCancelled()) {
            return;
        }
        // Both branches pass the lookup result unchanged, so a missing favorite reaches the
        // callback as null and callers must handle that.
        if (topSellerFavorite == null) {
            //  not found
            callback.onProductLoaded(null);
            return;
        }
        callback.onProductLoaded(topSellerFavorite);
    }
}
