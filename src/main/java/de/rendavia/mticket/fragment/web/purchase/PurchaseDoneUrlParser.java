/*
 * Reads the purchase id and the customer code from the query string of the URL loaded when a
 * purchase completes. Each getter parses the query again and throws its own checked exception when
 * its key is absent. Otherwise it returns the URL-decoded UTF-8 value, or an empty string if
 * decoding fails. PurchaseWebViewClient calls both getters only to confirm the values are present
 * and does not keep them.
 */
package de.rendavia.mticket.fragment.web.purchase;

import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.common.UriHelper;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Map;

public final class PurchaseDoneUrlParser
{

    private URL url;

    public PurchaseDoneUrlParser(String doneUrl) throws MalformedURLException
    {
        this.url = new URL(doneUrl);
    }

    public final String getPurchaseId() throws PurchaseIdMissingException
    {

        Map<String, String> queryParams = UriHelper.parseQueryParams(url.getQuery());

        if (!queryParams.containsKey("purchase_id"))
        {
            // The exception message includes the whole URL, query string included.
            throw new PurchaseIdMissingException(url.toString());
        }

        try
        {
            return URLDecoder.decode(queryParams.get("purchase_id"), "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            LogCat.stackTrace("PurchaseDoneUrlParser", "UnsupportedEncodingException ", e);
            return "";
        }
    }

    public final String getCustomerCode() throws CustomerCodeMissingException
    {

        Map<String, String> queryParams = UriHelper.parseQueryParams(url.getQuery());

        // This check is independent of purchase_id; neither getter changes state, so the two may
        // be called in any order.
        if (!queryParams.containsKey("customer_code"))
        {
            throw new CustomerCodeMissingException(url.toString());
        }

        try
        {
            return URLDecoder.decode(queryParams.get("customer_code"), "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            LogCat.stackTrace("PurchaseDoneUrlParser", "UnsupportedEncodingException ", e);
            return "";
        }
    }

    final class PurchaseIdMissingException extends Exception
    {
        public PurchaseIdMissingException(String url)
        {
            super("The url called after the purchase does not contain an PurchaseId: " + url);
        }
    }

    final class CustomerCodeMissingException extends Exception
    {
        public CustomerCodeMissingException(String url)
        {
            super("The url called after the purchase does not contain an CustomerCode: " + url);
        }
    }
}
