/*
 * Checks a single cart product against the backend by posting it as JSON to the product-check URL,
 * and parses the reply into a ProductWithErrors.
 */
package de.rendavia.mticket.request.product;

import android.content.Context;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.model.cart.CartProduct;
import de.rendavia.mticket.model.productresult.ProductWithErrors;
import de.rendavia.mticket.request.BaseHttpResponse;
import de.rendavia.mticket.request.SignedPostRequest;

public final class OrderRequest extends SignedPostRequest
{

    public OrderRequest(Context context, CartProduct product)
    {
        super(context, BackendManager.getActiveBackend().getProductCheckUrl(), GsonHolder.getGson().toJson(product));
    }

    @Override
    protected final boolean requiresAuthentication()
    {
        // The product check is sent without authentication, whatever the session state.
        return false;
    }

    @Override
    protected final Object createResult(BaseHttpResponse httpResponse)
    {
        return GsonHolder.getGson().fromJson(httpResponse.getBody(), ProductWithErrors.class);
    }
}
