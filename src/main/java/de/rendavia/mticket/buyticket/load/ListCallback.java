/*
 * Receives the top-seller favorites LoadDataTask loads, an empty list instead of null.
 */
package de.rendavia.mticket.buyticket.load;

import de.rendavia.mticket.model.product.TopSellerFavorite;

import java.util.List;

public interface ListCallback{
    void onDataLoaded(List<TopSellerFavorite> favorites);
}
