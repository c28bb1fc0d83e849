/*
 * Receives the top-seller products once TopSellerAsyncTask has loaded them.
 */
package de.rendavia.mticket.services.widget;

import de.rendavia.mticket.model.product.BaseProduct;

import java.util.List;

public interface TopSellerCallback {

    void onTopSellerLoaded(List<BaseProduct> topSellerProducts);

}
