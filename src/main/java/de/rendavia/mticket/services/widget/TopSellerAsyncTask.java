/*
 * Resolves the top-seller product list off the main thread and hands it to a callback on the main
 * thread. The category tree is read as JSON from shared preferences, the products under the
 * top-seller category are flattened into product keys, and each key is looked up in the local
 * product table. Keys with no local product are skipped, so the result follows the tree's order
 * but may be shorter or empty.
 */
package de.rendavia.mticket.services.widget;

import android.content.Context;
import android.os.AsyncTask;

import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.product.BaseProduct;
import de.rendavia.mticket.model.product.ProductKey;
import de.rendavia.mticket.model.product.category.CategoryTrees;
import de.rendavia.mticket.model.product.category.domain.CategoryIdentifier;
import de.rendavia.mticket.peer.product.ProductTable;
import de.rendavia.mticket.request.manifest.ManifestData;
import de.rendavia.mticket.sharedprefs.MobileShopPrefKey;
import de.rendavia.mticket.sharedprefs.SharedPrefStore;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class TopSellerAsyncTask extends AsyncTask<Void, Void, List<BaseProduct>> {

    private TopSellerCallback topSellerCallback;
    /**
     * Held weakly so a running task does not keep the context alive; both lookups read it through
     * get().
     */
    private WeakReference<Context> applicationContext;

    private static final String TOPSELLER_TYPE = "tickeos";
    private static final String TOPSELLER_ID = "topseller";


    TopSellerAsyncTask(final TopSellerCallback topSellerCallback, Context context) {
        this.topSellerCallback = topSellerCallback;
        applicationContext = new WeakReference<>(context);
    }


    @Override
    protected List<BaseProduct> doInBackground(final Void... params) {
        final List<BaseProduct> topProducts = getTopSellerProducts();
        return topProducts;
    }

    private List<BaseProduct> getTopSellerProducts() {
        final List<ProductKey> serverTopSellerProductIdentifier = getServerTopSellerProductIdentifier();
        final List<BaseProduct> localTopSellerProductsList = new ArrayList<>();

        final ProductTable productTable = new ProductTable(DatabaseProvider.getInstance(applicationContext.get()));
        for (final ProductKey productIdentifier : serverTopSellerProductIdentifier) {
            BaseProduct foundProduct = productTable.findByIdentifier(productIdentifier);
            // Products missing from the local database are dropped rather than added as null
            // entries.
            if (foundProduct != null) {
                localTopSellerProductsList.add(foundProduct);
            }
        }
        return localTopSellerProductsList;
    }

    private List<ProductKey> getServerTopSellerProductIdentifier() {
        final String treeJson = SharedPrefStore.loadString(applicationContext.get(), MobileShopPrefKey.CATEGORIES_TREE, "");
        final ManifestData masterData = GsonHolder.getGson().fromJson(treeJson, ManifestData.class);

        // A tree that parses to null yields no keys, so the task ends with an empty product list
        // instead of failing.
        if (masterData == null) {
            return new ArrayList<>();
        }

        // The top-seller category is identified by the fixed id and type constants.
        final CategoryIdentifier topSellerCategory = new CategoryIdentifier(TOPSELLER_ID, TOPSELLER_TYPE);
        return CategoryTrees.flattenProducts(CategoryTrees.getCategoryItems(masterData.getProducts(), topSellerCategory));
    }

    @Override
    protected void onPostExecute(List<BaseProduct> baseProducts) {
        super.onPostExecute(baseProducts);
        // Runs on the main thread after doInBackground; the callback also receives the list when
        // it is empty.
        topSellerCallback.onTopSellerLoaded(baseProducts);
    }

}
