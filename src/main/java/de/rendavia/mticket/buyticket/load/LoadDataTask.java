/*
 * Refreshes the product list, then reads the personal top-seller favorites off the UI thread and
 * hands them to a ListCallback. A running flag, set in onPreExecute and cleared on cancel or after
 * delivery, lets callers check isRunning before starting another load.
 */
package de.rendavia.mticket.buyticket.load;

import android.content.Context;
import android.os.AsyncTask;

import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.product.TopSellerFavorite;
import de.rendavia.mticket.peer.product.PersonalTopSellerDao;
import de.rendavia.mticket.peer.backendkey.ProductListSynchronizer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public final class LoadDataTask extends AsyncTask<Void, Void, ArrayList<TopSellerFavorite>> {
    private ListCallback listener;
    private WeakReference<Context> contextRef;
    private boolean running = false;

    public LoadDataTask(ListCallback listener, Context context) {
        this.listener = listener;
        this.contextRef = new WeakReference<>(context);
    }

    @Override
    protected void onPreExecute() {
        running = true;
        super.onPreExecute();
    }

    @Override
    protected void onCancelled() {
        running = false;
        super.onCancelled();
    }

    /**
     * True from onPreExecute until onPostExecute has delivered or onCancelled has run; false
     * before execute is called.
     */
    public boolean isRunning() {
        return running;
    }

    @Override
    protected ArrayList<TopSellerFavorite> doInBackground(Void... voids) {
        if(isCancelled()) {
            return new ArrayList<>();
        }
        // The refresh runs first and in the same background pass, so getAll below reads only after
        // it has returned.
        ProductListSynchronizer.refreshProductList(contextRef.get());
        PersonalTopSellerDao table = new PersonalTopSellerDao(DatabaseProvider.getInstance(this.contextRef.get()));
        return table.getAll();
    }

    @Override
    protected void onPostExecute(ArrayList<TopSellerFavorite> favorites) {
        if(isCancelled()) {
            return;
        }
        // Null becomes an empty list, so the callback never receives null.
        if(favorites == null) {
            listener.onDataLoaded(new ArrayList<>());
        }
        else {
            listener.onDataLoaded(favorites);
        }
        running = false;
    }
}
