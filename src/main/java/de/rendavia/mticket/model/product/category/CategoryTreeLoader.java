/*
 * Background task that rebuilds the category tree from JSON cached in shared preferences and hands
 * the top-level items to a callback on the main thread. doInBackground reads the stored manifest
 * and parses it. onPostExecute turns a null result into an empty list and skips the callback if
 * the task was cancelled. The context is held weakly so that a pending task does not keep it
 * alive.
 */
package de.rendavia.mticket.model.product.category;

import android.content.Context;
import android.os.AsyncTask;

import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.request.manifest.ManifestData;
import de.rendavia.mticket.sharedprefs.MobileShopPrefKey;
import de.rendavia.mticket.sharedprefs.SharedPrefStore;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class CategoryTreeLoader extends AsyncTask {

    private CategoryTreeCallback categoryTreeCallback;
    private WeakReference<Context> applicationContext;

    @Override
    protected final void onPostExecute(final Object obj) {
        @SuppressWarnings("unchecked") final List<CategoryItem> categoryItems = (List<CategoryItem>) obj;
        if (!isCancelled()) {
            if (categoryItems == null) {
                // Guarantees callers a non-null list, even when the manifest had no product list.
                categoryTreeCallback.onCategoryTreeLoaded(Collections.<CategoryItem>emptyList());
            } else {
                categoryTreeCallback.onCategoryTreeLoaded(categoryItems);
            }
        }
    }

    public CategoryTreeLoader(final CategoryTreeCallback callback, final Context applicationContext) {
        this.categoryTreeCallback = callback;
        this.applicationContext = new WeakReference<>(applicationContext);
    }


    @Override
    protected final Object doInBackground(final Object[] paramArrayOfParams) {
        if (isCancelled()) {
            return new ArrayList<>();
        }
        String categoriesJsonString = SharedPrefStore.loadString(applicationContext.get(), MobileShopPrefKey.CATEGORIES_TREE, "");
        // The empty default covers a missing preference, so nothing cached ends here with an empty
        // list instead of a parse.
        if (categoriesJsonString.equals("")) {
            return new ArrayList<>();
        }
        ManifestData manifest = GsonHolder.getGson().fromJson(categoriesJsonString, ManifestData.class);
        // The manifest's product list serves as the tree's top level; if it is null, onPostExecute
        // substitutes an empty list.
        return manifest.getProducts();
    }

    @Override
    protected final void onPreExecute() {
    }
}
