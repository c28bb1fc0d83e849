package de.rendavia.mticket.buyticket.productlist;

import de.rendavia.mticket.model.product.category.CategoryItem;

/**
 * Receives clicks on any list row, whether a category or a product.
 */
public interface ProductItemListener {

    /**
     * Called when a node is selected from the product list.
     *
     * @param item selected item
     */
    void onProductItemSelected(CategoryItem item);

}
