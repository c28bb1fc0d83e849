package de.rendavia.mticket.model.product.category;

import de.rendavia.mticket.model.product.BaseProduct;
import de.rendavia.mticket.model.product.ProductKey;

/**
 * A leaf of the tree: a product key plus the catalogue product attached to it, if any.
 */
public class ProductNode implements CategoryItem {

    private ProductKey productIdentifier;
    private BaseProduct baseProduct;

    public ProductNode(final ProductKey productIdentifier) {
        this.productIdentifier = productIdentifier;
    }

    public final ProductKey getProductIdentifier() {
        return productIdentifier;
    }

    /**
     * Associates given {@link BaseProduct} to this product node
     *
     * @param baseProduct given product
     */
    final void setBaseProduct(final BaseProduct baseProduct) {
        this.baseProduct = baseProduct;
    }

    /**
     * Get associated base product
     *
     * @return base product (if any)
     */
    public final BaseProduct getBaseProduct() {
        return baseProduct;
    }
}
