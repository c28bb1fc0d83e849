/*
 * Fetches the customer's credit information as layout blocks with a signed, authenticated POST of
 * an empty JSON object to the active backend's customer-credit URL, parsed by the shared Gson into
 * a LayoutBlockList.
 */
package de.rendavia.mticket.request.customer;

import android.content.Context;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.model.customer.LayoutBlockList;
import de.rendavia.mticket.request.BaseHttpResponse;
import de.rendavia.mticket.request.SignedPostRequest;

public final class CustomerInfoRequest extends SignedPostRequest
{
	public CustomerInfoRequest(Context context)
	{
		super(context, BackendManager.getActiveBackend().getCustomerCreditUrl(), "{}");
	}

	@Override
	protected final boolean requiresAuthentication()
	{
		return true;
	}

	@Override
	protected final Object createResult(BaseHttpResponse httpResponse)
	{
		return GsonHolder.getGson().fromJson(httpResponse.getBody(),
				LayoutBlockList.class);
	}
}
