/*
 * Requests nearby locations from a URL built by the caller, using an authenticated GET, and parses
 * the body into a list of Location2 with the shared Gson.
 */
package de.rendavia.mticket.request.nearby;

import android.content.Context;

import de.rendavia.gson.reflect.TypeToken;
import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.model.location.Location2;
import de.rendavia.mticket.request.BaseHttpResponse;
import de.rendavia.mticket.request.GetHttpRequest;

import java.lang.reflect.Type;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public final class NearbyListRequest extends GetHttpRequest
{
	public NearbyListRequest(Context context, URL url)
	{
		super(context, url);
	}

	@Override
	protected final boolean requiresAuthentication()
	{
		return true;
	}

	@Override
	protected final Object createResult(BaseHttpResponse httpResponse)
	{
		return parseLocations(httpResponse);
	}

	/**
	 * Parse this Network Location response to a list of locations.
	 *
	 * @return list of locations
	 */
	private List<Location2> parseLocations(BaseHttpResponse httpResponse)
	{
		try
		{
			// The anonymous TypeToken subclass keeps the generic List<Location2> type, which a
			// plain class literal would lose to erasure.
			Type type = new TypeToken<List<Location2>>()
			{
			}.getType();
			return GsonHolder.getGson().fromJson(httpResponse.getBody(), type);
		}
		catch (Exception e)
		{
			LogCat.e("BaseHttpRequest", "createResponseObject failed: " + e.getMessage());
		}
		// Any parse failure is logged and becomes an empty list, so callers cannot tell an empty
		// result from a malformed one.
		return new ArrayList<Location2>();
	}
}
