/*
 * Serves the product manifest from a cache shared by the whole process. It fetches the manifest
 * again with an OrderHistoryRequest when the cache is empty or more than ten minutes old. Each
 * load method checks cachedProducts with isCacheValid and answers at once on a hit. On a miss it
 * calls requestProducts with a listener; on an OK status that listener replaces both static fields
 * and answers from the new data. Because the cache is static, a refresh started by one caller
 * serves later callers of any instance and any method.
 */
package de.rendavia.mticket.peer.product;

import android.content.Context;

import de.rendavia.mticket.model.product.BaseProduct;
import de.rendavia.mticket.model.product.ProductKey;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.mticket.request.manifest.ManifestData;
import de.rendavia.mticket.request.manifest.OrderHistoryRequest;
import de.rendavia.request.async.HttpRequestTask;
import de.rendavia.request.async.Result2;

import java.util.Date;
import java.util.List;

public final class CachingProductProvider implements ProductProvider
{

    /**
     * Written together with cacheTimestamp, and only after a response with status OK. A failed
     * refresh therefore leaves the older data in place, but that data is not served once it has
     * expired.
     */
    private static ManifestData cachedProducts = null;
    private static Date cacheTimestamp = null;

    private Context context;

    public CachingProductProvider(Context ctx) {
        this.context = ctx;
    }

    /**
     * Hands over the whole ManifestData. On a hit the callback runs before this method returns; on
     * a miss it runs later, from the request task's listener.
     */
    public final void loadResponse(final LoadCallback<ManifestData> callback) {
        if (cachedProducts != null && isCacheValid()) {
            callback.onSuccess(cachedProducts);
            return;
        }

        requestProducts(new HttpRequestTask.ResultListener<ManifestData>() {
            @Override
            public final void onSuccess(Result2<ManifestData> result2) {
                // Three outcomes: no response reports status -1, a non-OK status is passed on
                // unchanged, and only OK refreshes the cache.
                if(result2.getResponse() != null) {
                    if (result2.getResponse().getStatus().getStatusCode() == HttpResponseStatus.OK) {
                        cachedProducts = result2.getData();
                        cacheTimestamp = new Date();
                        callback.onSuccess(cachedProducts);
                    } else {
                        callback.onError(result2.getResponse().getStatus());
                    }
                }else{
                    callback.onError(new HttpResponseStatus(-1));
                }
            }

            // A failed request is reported as status -1, the same as a missing response.
            @Override
            public void onFailure() {
                callback.onError(new HttpResponseStatus(-1));
            }
        });
    }

    @Override
    public final void loadProducts(final LoadCallback<List<BaseProduct>> callback) {
        if (cachedProducts != null && isCacheValid()) {
            callback.onSuccess(cachedProducts.getTickets());
            return;
        }

        requestProducts(new HttpRequestTask.ResultListener<ManifestData>() {
            @Override
            public final void onSuccess(Result2<ManifestData> result2) {
                if(result2.getResponse() != null) {
                    if (result2.getResponse().getStatus().getStatusCode() == HttpResponseStatus.OK) {
                        cachedProducts = result2.getData();
                        cacheTimestamp = new Date();
                        callback.onSuccess(cachedProducts.getTickets());
                    } else {
                        callback.onError(result2.getResponse().getStatus());
                    }
                }else{
                    callback.onError(new HttpResponseStatus(-1));
                }
            }

            @Override
            public void onFailure() {
                callback.onError(new HttpResponseStatus(-1));
            }
        });
    }

    public final void loadProduct(final ProductKey productIdentifier, final LoadCallback<BaseProduct> callback) {
        if (cachedProducts != null && isCacheValid()) {
            // A hit can still deliver null when no cached ticket has the key. A missing product is
            // not reported through onError.
            callback.onSuccess(findCachedProduct(productIdentifier));
            return;
        }

        requestProducts(new HttpRequestTask.ResultListener<ManifestData>() {
            @Override
            public final void onSuccess(Result2<ManifestData> result2) {
                if(result2.getResponse() != null) {
                    if (result2.getResponse().getStatus().getStatusCode() == HttpResponseStatus.OK) {
                        cachedProducts = result2.getData();
                        cacheTimestamp = new Date();
                        callback.onSuccess(findCachedProduct(productIdentifier));
                    } else {
                        callback.onError(result2.getResponse().getStatus());
                    }
                }else{
                    callback.onError(new HttpResponseStatus(-1));
                }
            }

            @Override
            public void onFailure() {
                callback.onError(new HttpResponseStatus(-1));
            }
        });
    }

    /**
     * Each call starts a new task, so misses that overlap send parallel requests, and the OK
     * listener that runs last sets the cache.
     */
    private void requestProducts(HttpRequestTask.ResultListener<ManifestData> l) {
        HttpRequestTask<ManifestData> task = new HttpRequestTask<ManifestData>(l);
        task.execute(new OrderHistoryRequest(this.context));
    }

    /**
     * The cache stays valid for 10 * 60 * 1000 = 600000 ms after the last refresh. For example, a
     * timestamp of 1,000,000 ms is valid while the clock reads below 1,600,000. Wall-clock time is
     * used, so changing the device clock moves the expiry.
     */
    private static boolean isCacheValid() {
        if (cacheTimestamp == null) {
            return false;
        }

        return (cacheTimestamp.getTime() + 10 * 60 * 1000 > System.currentTimeMillis());
    }

    /**
     * Scans getTickets in order, compares keys with ProductKey.equals and returns the first match
     * or null. Callers must make sure cachedProducts is non-null before calling.
     */
    private static BaseProduct findCachedProduct(ProductKey identifier) {
        for (BaseProduct product: cachedProducts.getTickets()) {
            if (product.getProductKey().equals(identifier)) {
                return product;
            }
        }

        return null;
    }
}
