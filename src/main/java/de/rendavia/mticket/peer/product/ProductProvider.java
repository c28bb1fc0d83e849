/*
 * Defines an asynchronous source of products: results and failures arrive through LoadCallback
 * instead of return values.
 */
package de.rendavia.mticket.peer.product;

import de.rendavia.mticket.model.product.BaseProduct;
import de.rendavia.mticket.request.HttpResponseStatus;

import java.util.List;

/**
 * Provides BaseProduct objects.
 */

public interface ProductProvider
{
    interface LoadCallback<T> {
        void onSuccess(T result);
        void onError(HttpResponseStatus errorCode);
    }

    void loadProducts(LoadCallback<List<BaseProduct>> callback);
}
