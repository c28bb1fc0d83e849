/*
 * Reads the query string of the login success URL reached in the purchase web view. It gives
 * PurchaseWebViewClient the username, the authorization list and the remember-login choice that it
 * passes to SessionManager. Each getter parses the query again through UriHelper and URL-decodes
 * its value as UTF-8. Each getter treats a missing parameter in its own way: the username getter
 * throws, the authorization getter returns null, and the remember-login getter falls back to true.
 */
package de.rendavia.mticket.fragment.web.purchase;

import android.util.Base64;

import androidx.annotation.Nullable;

import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.common.UriHelper;
import de.rendavia.mticket.model.login.Authorization;
import de.rendavia.mticket.model.login.LoginResponse;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.List;
import java.util.Map;

public final class LoginDoneUrlParser
{
    private URL url;

    public LoginDoneUrlParser(String doneUrl) throws MalformedURLException
    {
        this.url = new URL(doneUrl);
    }

    public final String getUsername() throws UsernameMissingException
    {
        Map<String, String> queryParams = UriHelper.parseQueryParams(url.getQuery());

        if (!queryParams.containsKey("username"))
        {
            throw new UsernameMissingException(url.toExternalForm());
        }

        try
        {
            return URLDecoder.decode(queryParams.get("username"), "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            // Unlike RegistrationDoneUrlParser, a decoding failure here returns null, not an empty
            // string.
            LogCat.stackTrace("LoginDoneUrlParser", "UnsupportedEncodingException ", e);
            return null;
        }
    }

    /**
     * The authorization value goes through three steps: URL decoding, then Base64 decoding with
     * NO_WRAP into UTF-8 text, then Gson parsing as a LoginResponse, whose authorization types are
     * returned. If either decoding step leaves an empty string, for example because the parameter
     * value is empty, the method returns null instead of a list.
     */
    @Nullable
    public final List<Authorization> getAuthorizations() throws AuthorizationParseException
    {
        String authString = "";

        Map<String, String> queryParams = UriHelper.parseQueryParams(url.getQuery());

        if (!queryParams.containsKey("authorization"))
        {
            return null;
        }

        try
        {
            authString = URLDecoder.decode(queryParams.get("authorization"), "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            LogCat.stackTrace("LoginDoneUrlParser", "UnsupportedEncodingException ", e);
        }

        String authJson = "";

        if (authString.length() != 0)
        {
            try
            {
                authJson = new String(Base64.decode(authString, Base64.NO_WRAP), "UTF-8");
            }
            catch (UnsupportedEncodingException e)
            {
                e.printStackTrace();
            }
        }


        if (authJson.length() != 0)
        {
            LoginResponse resp = GsonHolder.getGson().fromJson(authJson, LoginResponse.class);
            return resp.getAuthorizationTypes();
        }
        else
        {
            return null;
        }
    }

    final class UsernameMissingException extends Exception
    {
        public UsernameMissingException(String url)
        {
            super("The url called after the registration does not contain an username: " + url);
        }
    }

    final class AuthorizationParseException extends Throwable
    {

    }

    /**
     * Indicates if the user wants to be remembered.
     * True by default.
     *
     * @return True if the user wants to be remembered, false if not.
     */
    public final boolean isRememberLogin()
    {

        boolean stayLoggedIn = true;
        String rememberParamValue;

        Map<String, String> queryParams = UriHelper.parseQueryParams(url.getQuery());

        if (!queryParams.containsKey("remember_login"))
        {
            // return default if param is missing
            return stayLoggedIn;
        }

        try
        {
            rememberParamValue = URLDecoder.decode(queryParams.get("remember_login"), "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            LogCat.stackTrace("LoginDoneUrlParser", "UnsupportedEncodingException ", e);
            return false;
        }

        // Only the exact text true returns true, so values such as TRUE, 1 or an empty string all
        // return false. A decoding failure also returns false, unlike the missing-parameter case,
        // which returns true.
        return rememberParamValue.equals("true") ? true : false;
    }
}
