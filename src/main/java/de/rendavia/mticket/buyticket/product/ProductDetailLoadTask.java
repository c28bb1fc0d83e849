/*
 * Loads one personal top seller entry by id from the database on a background thread and hands it
 * to a callback on the main thread. The context is held through a weak reference, so the task does
 * not keep it alive. Construct, then execute; cancelling the task suppresses the callback.
 */
package de.rendavia.mticket.buyticket.product;

import android.content.Context;
import android.os.AsyncTask;

import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.product.TopSellerFavorite;
import de.rendavia.mticket.peer.product.PersonalTopSellerDao;

import java.lang.ref.WeakReference;

/**
 * Uses an AsyncTask to load a TopSeller's favorite Details from the Database.
 */
public final class ProductDetailLoadTask extends AsyncTask<Void, Void, TopSellerFavorite> {
    private ProductDetailCallback callback;
    private WeakReference<Context> contextRef;
    private long productId;

    /**
     * Interface for callback.
     */
    public interface ProductDetailCallback {
        void onDetailLoaded(TopSellerFavorite p);
    }

    public ProductDetailLoadTask(ProductDetailCallback cb, Context context, long id) {
        callback = cb;
        contextRef = new WeakReference<>(context);
        productId = id;
    }

    protected TopSellerFavorite doInBackground(Void... v) {
        // Skips the database lookup if the task was cancelled before it started.
        if (isCancelled()) {
            return null;
        }
        DatabaseProvider db = DatabaseProvider.getInstance(contextRef.get());
        PersonalTopSellerDao topSellerDao = new PersonalTopSellerDao(db);
        // The result may be null when no row matches; the callback receives it as is.
        return topSellerDao.findById(productId);
    }

    @Override
    protected final void onPostExecute(TopSellerFavorite p) {
        // AsyncTask calls onCancelled instead of onPostExecute for a cancelled task, so this check
        // is a second guard.
        if (!isCancelled()) {
            callback.onDetailLoaded(p);
        }
    }
}
