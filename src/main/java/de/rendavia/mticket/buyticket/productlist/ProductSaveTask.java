/*
 * Saves one favorite through FavoriteDao on a background thread and then sends the favorites
 * change broadcast.
 */
package de.rendavia.mticket.buyticket.productlist;

import android.content.Context;
import android.os.AsyncTask;

import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.product.Favorite;
import de.rendavia.mticket.peer.product.FavoriteDao;

import java.lang.ref.WeakReference;

public final class ProductSaveTask extends AsyncTask<Favorite, Void, Void> {

    private WeakReference<Context> contextRef;

    public ProductSaveTask(Context contextRef) {
        // Only the application context is kept, and only weakly.
        this.contextRef = new WeakReference<>(contextRef.getApplicationContext());
    }

    @Override
    protected final Void doInBackground(Favorite... params) {
        if (isCancelled()) {
            return null;
        }
        // Only the first Favorite passed to execute is saved, so execute needs at least one.
        final Favorite product = params[0];
        final FavoriteDao dao = new FavoriteDao(DatabaseProvider.getInstance(contextRef.get().getApplicationContext()));
        dao.update(product);
        FavoriteDao.sendChangeBroadcast(contextRef.get());
        return null;
    }

}
