package de.rendavia.mticket.request.nearby;

import android.content.Context;
import android.location.Location;

import de.rendavia.gson.reflect.TypeToken;
import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.model.location.Location2;
import de.rendavia.mticket.request.BaseHttpResponse;
import de.rendavia.mticket.request.GetHttpRequest;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Authenticated GET for locations near a point. Bad or unparsable replies give an empty list, not
 * an exception.
 */
public final class NearbyRequest extends GetHttpRequest
{
	private NearbyRequest(Context context, URL url)
	{
		super(context, url);
	}

	/**
	 * Creates a <code>NearbyRequest</code> for the locations near the searched location.
	 *
	 * @param nearbyUrl base url from where to request the nearby locations
	 * @param searchedLocation Location to search for nearby locations
	 * @return newly created NearbyRequest
	 * @throws MalformedURLException if the url built was malformed
	 */
    public static NearbyRequest create(Context context, String nearbyUrl, Location searchedLocation) throws MalformedURLException
    {
        // The US locale forces a dot as the decimal separator. With up to 10 fraction digits and
        // no grouping-dependent trailing zeros, 52.5 becomes "52.5" and 13.0 becomes "13".
        NumberFormat numberFormat = DecimalFormat.getInstance(Locale.US);
        numberFormat.setMinimumFractionDigits(0);
        numberFormat.setMaximumFractionDigits(10);
        // At least one integer digit keeps 0.5 as "0.5" rather than ".5".
        numberFormat.setMinimumIntegerDigits(1);

        StringBuilder nUrl = new StringBuilder(nearbyUrl);
        nUrl.append("?format=json");
        try
        {
            nUrl.append("&lat=");
            nUrl.append(URLEncoder.encode(numberFormat.format(searchedLocation.getLatitude()), "UTF-8"));
            nUrl.append("&lon=");
            nUrl.append(URLEncoder.encode(numberFormat.format(searchedLocation.getLongitude()), "UTF-8"));
        }
        catch (UnsupportedEncodingException e)
        {
            // UTF-8 is always supported, so this branch is not expected to run. If it did, the URL
            // would be built without complete coordinates.
            e.printStackTrace();
        }

        NearbyRequest nearbyRequest = new NearbyRequest(context, new URL(nUrl.toString()));
        return nearbyRequest;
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
			Type type = new TypeToken<List<Location2>>()
			{
			}.getType();
			// The TypeToken keeps the generic list type so Gson builds Location2 elements rather
			// than maps.
			return GsonHolder.getGson().fromJson(httpResponse.getBody(), type);
		}
		catch (Exception e)
		{
			// Any parse failure, including a null body, is logged and turned into an empty list.
			// Callers never get null from this path.
			LogCat.e("BaseHttpRequest", "createResponseObject failed: " + e.getMessage());
		}
		return new ArrayList<Location2>();
	}
}
