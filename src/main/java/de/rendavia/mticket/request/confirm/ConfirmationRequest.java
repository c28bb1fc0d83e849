/*
 * Prices a cart by posting its CartState as a signed request to the active backend's cart-price
 * URL and returns the parsed BuyResult. Unavailable products are removed before the cart is
 * serialized. The integer mode chosen in create decides whether authentication is required and how
 * it happens. Mode 2 sends an anonymous header instead, while an anonymous session under the
 * active_ask anonymous type must have confirmed the cart before it can authenticate.
 */
package de.rendavia.mticket.request.confirm;

import android.content.Context;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.common.ServerTime;
import de.rendavia.mticket.exception.SimpleException;
import de.rendavia.mticket.model.cart.BuyResult;
import de.rendavia.mticket.model.cart.CartState;
import de.rendavia.mticket.model.cart.ProductGroup;
import de.rendavia.mticket.request.BaseHttpResponse;
import de.rendavia.mticket.request.SignedPostRequest;
import de.rendavia.mticket.session.MobileShopAuthType;
import de.rendavia.mticket.session.SessionManager;

public final class ConfirmationRequest extends SignedPostRequest
{
    private final CartState order;
    /**
     * Mode 0 follows the session's auth type, 1 to 4 always require authentication, and any other
     * value, such as -1, depends on whether dynamic content is required.
     */
    private int mode;

    private ConfirmationRequest(Context context, CartState order, int mode)
    {
        super(context, BackendManager.getActiveBackend().getCartPriceUrl(), GsonHolder.getGson().toJson(order));
        this.mode = mode;
        this.order = order;
    }

    public static ConfirmationRequest create(Context context, CartState order, int mode)
    {
        // an unset mode becomes 1 as soon as a product group requires login
        if (order.getCart().hasVouchers())
        {
            for (ProductGroup pg : order.getCart().getVouchers())
            {
                // Example: mode -1 with a voucher group that requires login becomes 1, so
                // requiresAuthentication returns true; an explicit 0 stays 0 even then.
                if (pg.isRequiresLogin() && mode == -1)
                {
                    mode = 1;
                    break;
                }
            }
        }
        // This mutates the caller's CartState, and it must run before the constructor serializes
        // the order so that the posted JSON omits unavailable products.
        order.removeUnavailableProducts();
        return new ConfirmationRequest(context, order, mode);
    }

    @Override
    protected final boolean requiresAuthentication()
    {
        switch (mode)
        {
            case 0:
                switch (SessionManager.getAuthType(getContext()))
                {
                    case ANONYMOUS:
                        // Under active_ask, anonymous sessions skip authentication at this point;
                        // any other anonymous type requires it.
                        return !"active_ask".equals(ServerTime.getAnonymousType(getContext()));

                    default:
                        return SessionManager.isAuthenticated(getContext());
                }
            case 2:
                return true;
            case 1:
            case 3:

            case 4:

                return true;
        }
        return SessionManager.isDynamicContentRequired(getContext());
    }

    @Override
    protected final void authenticate() throws SimpleException
    {
        // Mode 2 replaces the parent's authentication with the anonymous header and skips the
        // anonymous confirmation check.
        if (mode == 2)
        {
            this.addAnonymousHeader();
        }
        else if (SessionManager.getAuthType(getContext()) == MobileShopAuthType.ANONYMOUS
                && "active_ask".equals(ServerTime.getAnonymousType(getContext()))
                && !order.getCart().isConfirmedAnonymous())
        {
            throw new SimpleException("Anonymous confirmation required");
        }
        else
        {
            super.authenticate();
        }
    }

    @Override
    protected final Object createResult(BaseHttpResponse httpResponse)
    {
        BuyResult buyResult = GsonHolder.getGson().fromJson(httpResponse.getBody(), BuyResult.class);

        return buyResult;
    }
}
