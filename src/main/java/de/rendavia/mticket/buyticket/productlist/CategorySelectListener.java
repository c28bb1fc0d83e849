/*
 * Callback for a chosen category, or a request to show all products.
 */
package de.rendavia.mticket.buyticket.productlist;

import de.rendavia.mticket.model.product.category.domain.Category;

public interface CategorySelectListener {
    void onCategorySelected(Category category, boolean showAllProducts);
}
