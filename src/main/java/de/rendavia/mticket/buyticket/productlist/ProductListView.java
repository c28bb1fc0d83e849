/*
 * Callbacks a product list screen implements to show loading and the loaded categories.
 */
package de.rendavia.mticket.buyticket.productlist;

import de.rendavia.mticket.model.product.category.CategoryItem;

import java.util.List;

public interface ProductListView {

    void showCategories(List<CategoryItem> categories);

    void showLoading();

}
