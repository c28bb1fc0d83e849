package de.rendavia.mticket.buyticket.productlist;

import de.rendavia.mticket.model.product.Favorite;

import java.util.ArrayList;

/**
 * Interface that needs to be implemented in order to load saved products.
 * Notifies the implementer after the products are loaded.
 */
public interface ProductsLoadedListener {
    /**
     * Calls the implementer when the products are loaded.
     *
     * @param products products that were loaded
     */
    void onProductsLoaded(ArrayList<Favorite> products);
}
