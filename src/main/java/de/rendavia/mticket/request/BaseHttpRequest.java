/*
 * Builds and sends one HTTP request over an HttpURLConnection and turns the reply into a typed
 * result. The constructor opens and configures the connection, calling the subclass's
 * configureConnection before setting the common headers. execute then runs the subclass steps in a
 * fixed order: optional authenticate, prepareRequestBody, send, then readResponse, which reads the
 * reply, runs checkResponse and validateResponse, and records the server clock and the
 * dynamic-content flag; after that createResult builds the value. The connection, url and
 * requestBody fields are shared with subclasses, which fill in the abstract steps.
 */
package de.rendavia.mticket.request;

import android.content.Context;
import android.util.Base64;

import androidx.annotation.WorkerThread;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.ServerTime;
import de.rendavia.mticket.exception.HttpResponseException;
import de.rendavia.mticket.exception.ServiceException;
import de.rendavia.mticket.exception.SimpleException;
import de.rendavia.mticket.security.HeaderBundle;
import de.rendavia.mticket.security.HttpUtils;
import de.rendavia.mticket.session.SessionManager;
import de.rendavia.mticket.sharedprefs.MobileShopPrefKey;
import de.rendavia.mticket.sharedprefs.SharedPrefStore;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public abstract class BaseHttpRequest<ResponseObject> {
    protected HttpURLConnection connection;
    protected URL url;
    protected String requestBody;
    private long requestTime = 0;
    private BaseHttpResponse response;

    private final Context context;

    public BaseHttpRequest(Context context, URL url) {
        this.context = context;
        this.url = url;

        // Sets a JVM-wide system property, so it affects every HttpURLConnection in the process,
        // not only this one.
        System.setProperty("http.keepAlive", "false");

        try {
            connection = (HttpURLConnection) url.openConnection();

            if (connection instanceof HttpsURLConnection) {
                ((HttpsURLConnection) connection).setSSLSocketFactory(HttpUtils.getSocketFactory(context));
                ((HttpsURLConnection) connection).setHostnameVerifier(HttpUtils.getHostnameVerifier());
            }

            connection.setUseCaches(false);
            connection.setInstanceFollowRedirects(true);
            connection.setDoInput(true);
            // Timeouts are in milliseconds: 30 seconds to connect, 60 seconds to read.
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(60000);

            // Runs from the superclass constructor, before any subclass constructor body, so
            // implementations must not depend on subclass fields being set.
            configureConnection(connection);

            int port = url.getPort();
            // getPort returns -1 when the URL has no explicit port. For example, an https URL
            // without one yields the default 443, giving a Host value of the host plus ":443".
            if (port == -1) {
                port = url.getDefaultPort();
            }

            connection.setRequestProperty("Host", url.getHost() + ":" + port);
            connection.setRequestProperty("Accept-Language", getAcceptLanguage(context));
            connection.setRequestProperty("Accept-Charset", "utf-8");

            connection.setRequestProperty("User-Agent", BackendManager.getActiveBackend().getUserAgent(context));

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Add an 'Authorization' header with Basic authentication and
     * base64 encoded username and password.
     *
     * @param authString a string which contains username and password colon separated
     */
    protected final void addBasicAuthHeader(final String authString) {
        // NO_WRAP keeps the encoding on one line, because a header value must not contain line
        // breaks. The bytes use the platform default charset.
        final String encoded = Base64.encodeToString(authString.getBytes(), Base64.NO_WRAP);
        connection.setRequestProperty("Authorization", "Basic " + encoded);
    }

    protected static String getAcceptLanguage(Context context) {
        // Falls back to "en" when no customer language has been stored.
        return SharedPrefStore.loadString(context, MobileShopPrefKey.CUSTOMER_LANGUAGE, "en");
    }

    protected abstract void configureConnection(HttpURLConnection connection);

    protected abstract boolean requiresAuthentication();

    protected abstract void authenticate() throws SimpleException;

    protected abstract void prepareRequestBody();

    protected abstract void checkResponse(BaseHttpResponse response) throws HttpResponseException;

    protected abstract void validateResponse(BaseHttpResponse response) throws ServiceException;

    @WorkerThread
    protected abstract ResponseObject createResult(BaseHttpResponse response);

    @WorkerThread
    public ResponseObject execute() throws HttpResponseException, ServiceException, IOException, SimpleException {
        if (requiresAuthentication()) {
            authenticate();
        }

        prepareRequestBody();

        HeaderBundle requestHeaders = new HeaderBundle(connection.getRequestProperties());

        // Only POST or PUT with a non-null body writes a body. getOutputStream connects
        // implicitly, so the else branch connects explicitly for every other case.
        if ((connection.getRequestMethod().equals("POST") || connection.getRequestMethod().equals("PUT")) && requestBody != null) {
            OutputStreamWriter wr = new OutputStreamWriter(connection.getOutputStream(), "utf-8");

            // The send time is read from the server-adjusted clock just before the body is written
            // or the connection is opened.
            requestTime = ServerTime.currentServerTimeMillis();
            wr.write(requestBody);
            wr.close();
        } else {
            requestTime = ServerTime.currentServerTimeMillis();
            connection.connect();
        }

        // The field is assigned only if readResponse returns, so after a rejected check
        // getResponse still returns whatever it held before, null on a first run.
        response = readResponse(connection);

        return createResult(response);
    }

    @WorkerThread
    protected BaseHttpResponse readResponse(HttpURLConnection connection) throws ServiceException, IOException, HttpResponseException {
        BaseHttpResponse response = new BaseHttpResponse(connection);
        // The BaseHttpResponse constructor has already read the body into memory, so disconnecting
        // before the checks loses nothing.
        connection.disconnect();

        // Checks run before the server date and the flag are stored, so a response rejected here
        // leaves ServerTime and the session flag untouched.
        checkResponse(response);

        validateResponse(response);

        storeServerDate(response);

        String isDynamic = response.getHeader("X-Eos-Dynamic-Content-Required");
        if (null != isDynamic) {
            // Any value other than "1" (case-insensitive) clears the flag. A missing header leaves
            // the stored flag unchanged.
            boolean isDynamicContentRequired = "1".equalsIgnoreCase(isDynamic);
            SessionManager.setDynamicContentRequired(context, isDynamicContentRequired);
        }

        return response;
    }

    protected final void storeServerDate(BaseHttpResponse response) {
        ServerTime.setServerTimeOffset(context, response.getServerTimeOffset());
    }

    /**
     * Use this method after the request to get the response.
     *
     * @return BaseHttpResponse or null if no response was read
     */
    public final BaseHttpResponse getResponse() {
        return response;
    }

    /**
     * Disconnects the HttpURLConnection
     */
    public final void disconnect() {
        if (null != connection) {
            connection.disconnect();
        }
    }

    /**
     * Returns the context from the request
     * which was defined at the constructor call.
     *
     * @return context Context used in this request
     */
    protected final Context getContext() {
        return this.context;
    }
}
