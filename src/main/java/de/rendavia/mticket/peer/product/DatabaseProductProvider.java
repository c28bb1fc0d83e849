/*
 * Runs ProductTable queries in an AsyncTask, so the database read happens off the calling thread,
 * and hands the result to a LoadCallback from onPostExecute. loadProducts always builds its
 * LoadTask in mode 0, which lists every product.
 */
package de.rendavia.mticket.peer.product;

import android.content.Context;
import android.os.AsyncTask;

import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.product.BaseProduct;
import de.rendavia.mticket.model.product.ProductKey;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads BaseProduct objects from the local product table.
 */

public final class DatabaseProductProvider implements ProductProvider
{

    private Context context;

    public DatabaseProductProvider(Context ctx) {
        this.context = ctx;
    }

    @Override
    public final void loadProducts(LoadCallback<List<BaseProduct>> callback) {

        // Creates a fresh task on each call, because an AsyncTask instance can be executed only
        // once.
        new LoadTask(context, callback).execute();
    }


    private final class LoadTask extends AsyncTask<Void, Void, List<BaseProduct>> {
        /**
         * Held weakly so a queued task does not keep the caller's context alive. doInBackground
         * dereferences it only to get the application context.
         */
        private WeakReference<Context> contextRef;
        private LoadCallback<List<BaseProduct>> listCallback;
        private LoadCallback<BaseProduct> callback;
        private ProductKey identifier;

        private List<ProductKey> identifiers;
        private String matchingName;
        private String vuRole;

        /**
         * Picks the query in doInBackground: 1 looks up one key, 2 a list of keys, 3 runs the name
         * search, and any other value runs findAll. onPostExecute checks it again to choose which
         * callback to call.
         */
        private int mode;

        LoadTask(Context context, LoadCallback<List<BaseProduct>> listCallback) {
            contextRef = new WeakReference<>(context);
            this.mode = 0;

            this.listCallback = listCallback;
        }


        @Override
        protected final List<BaseProduct> doInBackground(Void... params) {
            ProductTable productTable = new ProductTable(DatabaseProvider.getInstance(contextRef.get().getApplicationContext()));

            switch (mode) {
                case 1:
                    // findByIdentifier can return null, and the null is still added. The list then
                    // has one element, so onPostExecute passes null to callback rather than taking
                    // its empty-list branch.
                    BaseProduct product = productTable.findByIdentifier(identifier);
                    List<BaseProduct> list = new ArrayList<>(1);
                    list.add(product);

                    return list;
                case 2:
                    return productTable.findByIdentifiers(identifiers);
                case 3:
                    return productTable.searchProducts(matchingName, vuRole);
                default:
                    return productTable.findAll();
            }
        }

        @Override
        protected final void onPostExecute(List<BaseProduct> result) {
            if (mode == 1) {
                if (!result.isEmpty()) {
                    callback.onSuccess(result.get(0));
                } else {
                    callback.onSuccess(null);
                }
            } else {
                listCallback.onSuccess(result);
            }
            super.onPostExecute(result);
        }
    }
}
