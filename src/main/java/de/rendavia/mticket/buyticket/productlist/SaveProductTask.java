/*
 * Background task that deletes one favorite from the database and then broadcasts that favorites
 * changed. Only the first argument is used. A cancelled task returns before touching the database.
 */
package de.rendavia.mticket.buyticket.productlist;

import android.content.Context;
import android.os.AsyncTask;

import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.product.Favorite;
import de.rendavia.mticket.peer.product.FavoriteDao;

import java.lang.ref.WeakReference;

public final class SaveProductTask extends AsyncTask<Favorite, Void, Void> {
    private WeakReference<Context> contextRef;

    @Override
    protected final Void doInBackground(Favorite... favorites) {
        if (isCancelled()) {
            return null;
        }

        // Only the first favorite is handled; any further arguments are ignored.
        Favorite fav = favorites[0];
        // The application context is held, which lives as long as the process.
        DatabaseProvider databaseProvider = DatabaseProvider.getInstance(contextRef.get().getApplicationContext());
        // The row is removed before the change broadcast, so receivers no longer see it.
        new FavoriteDao(databaseProvider).delete(fav);
        FavoriteDao.sendChangeBroadcast(contextRef.get());

        return null;
    }

    /**
     * Constructor.
     *
     * @param ctx Context
     */
    public SaveProductTask(Context ctx) {
        this.contextRef = new WeakReference<>(ctx.getApplicationContext());
    }
}
