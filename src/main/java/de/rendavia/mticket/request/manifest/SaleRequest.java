/*
 * Sends a ProductLayout, serialized with GsonHolder's Gson, as the POST body to the active
 * backend's external-product URL and parses the reply into an ExternalProduct. Whether
 * authentication is required depends only on session state, not on the backend's login setting.
 */
package de.rendavia.mticket.request.manifest;

import android.content.Context;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.model.product.ExternalProduct;
import de.rendavia.mticket.model.product.ProductLayout;
import de.rendavia.mticket.request.BaseHttpResponse;
import de.rendavia.mticket.request.SignedPostRequest;
import de.rendavia.mticket.session.SessionManager;

public final class SaleRequest extends SignedPostRequest {
    public SaleRequest(Context context, ProductLayout productLayout) {
        super(context, BackendManager.getActiveBackend().getExternalProductUrl(), GsonHolder.getGson().toJson(productLayout));
    }

    @Override
    protected final boolean requiresAuthentication() {
        // Both the user check and the session check must be true; if either is false, this returns
        // false.
        return SessionManager.isUserAuthenticated(getContext()) && SessionManager.isAuthenticated(getContext());
    }

    @Override
    protected final Object createResult(BaseHttpResponse baseHttpResponse) {
        // A null response yields a null result, so getBody is never called on null.
        if (baseHttpResponse == null) {
            return null;
        }
        return GsonHolder.getGson().fromJson(baseHttpResponse.getBody(), ExternalProduct.class);
    }
}
