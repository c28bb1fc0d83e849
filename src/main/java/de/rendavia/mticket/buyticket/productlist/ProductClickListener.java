package de.rendavia.mticket.buyticket.productlist;

import de.rendavia.mticket.model.product.category.ProductNode;

/**
 * Receives only the final choice of a product node.
 */
public interface ProductClickListener {

    /**
     * Called if a product is selected.
     *
     * @param node selected product node
     */
    void onProductSelected(ProductNode node);

}
