/*
 * Checks the URL loaded after a web registration and reads the registered username from its query
 * string. The constructor parses the URL and rejects it unless its path equals the active
 * backend's registration done path, so getUsername only runs on a checked URL. buildUrl builds the
 * prefix that BrowserInteractionFragment uses to decide whether a done URL belongs to registration
 * at all.
 */
package de.rendavia.mticket.fragment.web.interaction;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.backend.structure.Backend;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.common.UriHelper;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Map;

public final class RegistrationDoneUrlParser
{
    private URL url;
    private Backend backend;

    public RegistrationDoneUrlParser(String doneUrl) throws MalformedURLException, UnexpectedDoneUrlException
    {
        this.url = new URL(doneUrl);

        this.backend = BackendManager.getActiveBackend();
        // The comparison is exact and looks at the path alone; host and query are not checked
        // here.
        if (!url.getPath().equals(backend.getRegistrationDoneUrl()))
        {
            throw new UnexpectedDoneUrlException(doneUrl);
        }
    }

    public final String getUsername() throws UsernameMissingException
    {

        Map<String, String> queryParams = UriHelper.parseQueryParams(url.getQuery());

        // The name of the query key comes from the backend configuration, not from a fixed string.
        if (!queryParams.containsKey(backend.getRegistrationKeyUsername()))
        {
            throw new UsernameMissingException(url.toString());
        }

        try
        {
            return URLDecoder.decode(queryParams.get(backend.getRegistrationKeyUsername()), "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            LogCat.stackTrace("RegistrationDoneUrlParser", "UnsupportedEncodingException ", e);
            return "";
        }
    }

    public static String buildUrl(String url, String path)
    {
        String theUrl = "";
        try
        {
            URL mUrl = new URL(url);

            // Only the protocol and host of url are kept, so any port, path or query in it is
            // dropped before path is appended. A malformed url leaves the result as an empty
            // string.
            theUrl = mUrl.getProtocol() + "://" + mUrl.getHost() + path;
        }
        catch (MalformedURLException e)
        {
            LogCat.stackTrace("RegistrationDoneUrlParser", e);
        }

        return theUrl;
    }

    final class UsernameMissingException extends Exception
    {
        public UsernameMissingException(String url)
        {
            super("The url called after the registration does not contain an username: " + url);
        }
    }

    final class UnexpectedDoneUrlException extends Exception
    {
        public UnexpectedDoneUrlException(String url)
        {
            super("The url called within the" + "" +
                    "registration process differs from the done url stored in the app: " + url);
        }
    }
}
