/*
 * Receives the loaded top-level category items; the loader never passes null.
 */
package de.rendavia.mticket.model.product.category;

import java.util.List;

public interface CategoryTreeCallback {

    void onCategoryTreeLoaded(List<CategoryItem> categoryItems);
}
