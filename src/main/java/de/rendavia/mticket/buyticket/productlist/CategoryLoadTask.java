/*
 * Loads the stored category tree off the main thread, matches its product entries with products
 * from the local database and hands the result to a ProductListView. onPreExecute shows the
 * loading state, and doInBackground parses the JSON saved in shared preferences, attaches the
 * database products to the tree and filters it with the current server time. onPostExecute passes
 * the list to the view unless the task was cancelled.
 */
package de.rendavia.mticket.buyticket.productlist;

import android.content.Context;
import android.os.AsyncTask;

import de.rendavia.gson.Gson;

import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.common.ServerTime;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.product.BaseProduct;
import de.rendavia.mticket.model.product.ProductKey;
import de.rendavia.mticket.model.product.category.CategoryItem;
import de.rendavia.mticket.model.product.category.CategoryTrees;
import de.rendavia.mticket.peer.product.ProductTable;
import de.rendavia.mticket.request.manifest.ManifestData;
import de.rendavia.mticket.sharedprefs.MobileShopPrefKey;
import de.rendavia.mticket.sharedprefs.SharedPrefStore;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class CategoryLoadTask extends AsyncTask<Void, Void, List<CategoryItem>> {

    /**
     * Held strongly and called on the main thread, before and after the background work.
     */
    private ProductListView callback;
    /**
     * The context is held weakly, so the task does not keep it alive; doInBackground reads it
     * twice.
     */
    private WeakReference<Context> contextRef;

    public CategoryLoadTask(ProductListView callback, Context context) {
        this.callback = callback;
        this.contextRef = new WeakReference<>(context);
    }

    @Override
    protected void onPreExecute() {
        callback.showLoading();
    }

    @Override
    protected List<CategoryItem> doInBackground(Void... params) {
        // A task cancelled before it starts returns an empty list without touching preferences or
        // the database.
        if (isCancelled()) {
            return new ArrayList<>();
        }
        final String categoriesAsJson = SharedPrefStore.loadString(contextRef.get(), MobileShopPrefKey.CATEGORIES_TREE, "");
        // With no stored tree the empty default is returned, which gives an empty list instead of
        // a parse attempt.
        if (categoriesAsJson.equals("")) {
            return new ArrayList<>();
        }
        final Gson gson = GsonHolder.getGson();
        final List<CategoryItem> categories = gson.fromJson(categoriesAsJson, ManifestData.class).getProducts();
        // The keys of the whole tree are collected first, so one database lookup covers every
        // product.
        final List<ProductKey> productKeys = CategoryTrees.flattenProducts(categories);
        final ProductTable productTable = new ProductTable(DatabaseProvider.getInstance(contextRef.get()));
        final List<BaseProduct> products = productTable.findByIdentifiers(productKeys);
        final List<CategoryItem> filteredCategories = CategoryTrees.attachBaseProducts(categories, products);
        return CategoryTrees.filterByTimestamp(filteredCategories, ServerTime.getServerTimeMillis());
    }

    @Override
    protected void onPostExecute(List<CategoryItem> categories) {
        // A null result still reaches the view as an empty list, so the view can leave its loading
        // state.
        if (!isCancelled()) {
            if (categories == null) {
                callback.showCategories(Collections.<CategoryItem>emptyList());
                return;
            }
            callback.showCategories(categories);
        }
    }

}
