/*
 * Builds JSON POST requests that carry an HMAC-SHA512 signature over the body and key headers, and
 * checks the server's signature on the reply. authenticate adds headers for the session's auth
 * type, migrating username/password logins to token authorization first. prepareRequestBody stamps
 * a server-time date and signs host, port, path, date and the auth-related headers that are
 * already on the connection. validateResponse recomputes the reply signature from body, date and
 * content type, and checkResponse turns every status except 200 into an HttpResponseException. On
 * a 401 it may also log the user out.
 */
package de.rendavia.mticket.request;

import android.content.Context;
import android.os.AsyncTask;

import de.rendavia.gson.JsonParseException;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.common.ServerTime;
import de.rendavia.mticket.crypto.HashUtils;
import de.rendavia.mticket.exception.HttpResponseException;
import de.rendavia.mticket.exception.ServiceException;
import de.rendavia.mticket.exception.SimpleException;
import de.rendavia.mticket.model.action.ActionMessage;
import de.rendavia.mticket.model.login.Authorization;
import de.rendavia.mticket.model.login.AuthorizationHeader;
import de.rendavia.mticket.model.login.LoginRequest;
import de.rendavia.mticket.model.login.LoginResponse;
import de.rendavia.mticket.monitor.SessionMonitor;
import de.rendavia.mticket.request.registration.RegistrationRequest;
import de.rendavia.mticket.session.LogoutTask;
import de.rendavia.mticket.session.SessionManager;
import de.rendavia.mticket.util.DeviceIdHelper;

import java.io.IOException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public abstract class SignedPostRequest<T> extends PostHttpRequest<T> implements SessionMonitor.SessionListener {
    /**
     * SimpleDateFormat is not thread-safe, so each request formats with its own copy of this
     * shared instance.
     */
    protected static final SimpleDateFormat HTTP_DATE_FORMAT = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);

    /**
     * Both constructors set this to true; setAutoLogout can turn off the logout request that
     * checkResponse sends on a 401.
     */
    protected boolean autoLogout;
    /**
     * A new latch is created for each wait in addDeviceIdentifier.
     */
    private CountDownLatch deviceLatch;

    public SignedPostRequest(Context context, URL url) {
        super(context, url);
        autoLogout = true;

        // A request without a body still sends and signs "{}".
        setJsonBody("{}");
    }

    public SignedPostRequest(Context context, URL url, String body) {
        super(context, url);
        autoLogout = true;

        setJsonBody(body);
    }

    @Override
    protected boolean requiresAuthentication() {
        return false;
    }

    @Override
    protected T createResult(BaseHttpResponse response) {
        // Subclasses override this to turn the response into T; by default the result is null.
        return null;
    }

    static {
        // Makes the shared format, and every clone taken from it, render in GMT so the literal
        // 'GMT' suffix is true.
        HTTP_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    /**
     * Add required tokens and credentials to request headers. If user has authenticated prior to other types of authentication
     * an attempt to migrate from username/password to token based authentication will be made.
     * If that attempt fails the request will throw an exception.
     * If no supported authentication type is set, an exception is thrown as well.
     *
     * @throws SimpleException
     */
    @Override
    protected void authenticate() throws SimpleException {
        switch (SessionManager.getAuthType(getContext())) {
            case USER_PASSWORD:
                if (!migrateCredentials(SessionManager.getCachedUsername(getContext()), SessionManager.getPassword(getContext()))) {
                    throw new SimpleException("Migration from username / password to authorization token failed");

                }
                // Re-enters the switch after a successful migration so the headers for the stored
                // session are added in the same call.
                authenticate();
                break;
            case ANONYMOUS:
                addAnonymousHeader();
                break;
            case TCONNECT:
                // The TCONNECT access token goes in as a Bearer Authorization header, which the
                // signature then includes.
                connection.addRequestProperty("Authorization", "Bearer " + SessionManager.getTConnectAccessToken(getContext()));
                addDeviceIdentifier();
                break;
            case AUTHORIZATION:
                addSessionHeaders();
                break;

            default:
                // The message includes the endpoint path, for example "Authentication required for
                // Endpoint: /v1/tickets".
                throw new SimpleException("Authentication required for Endpoint: " + url.getPath());
        }
    }

    /**
     * Runs the registration request synchronously with the cached credentials, stores the returned
     * authorization types and clears the password. Returns false on any failure; a 401 also starts
     * a LogoutTask on the thread pool.
     */
    protected boolean migrateCredentials(String username, String password) {
        LoginRequest loginRequest = new LoginRequest(username, password);
        BaseHttpRequest registrationRequest = RegistrationRequest.create(getContext(), loginRequest);

        try {

            LoginResponse loginResponse = (LoginResponse) registrationRequest.execute();

            // Read before clearPassword on the next lines, so the "keep password" choice is
            // carried into the new login rather than seen as already cleared.
            boolean savePassword = SessionManager.hasStoredPassword(getContext());
            SessionManager.loginWithAuthorization(getContext(), username, loginResponse.getAuthorizationTypes(), savePassword);
            SessionManager.clearPassword(getContext());

            return true;

        } catch (HttpResponseException e) {
            HttpResponseStatus status = e.getHttpStatus();
            if (status != null && status.getStatusCode() == HttpResponseStatus.UNAUTHORIZED) {
                new LogoutTask(getContext()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } catch (ServiceException | IOException | SimpleException e) {
            // ignore, just return false
        }

        return false;
    }

    /**
     * Adds authorization header to request.
     */
    private void addSessionHeaders() {

        // addRequestProperty appends rather than replaces, so two authorizations with the same
        // header name both get sent.
        for (Authorization authorization : SessionManager.getAuthorizations(getContext())) {
            AuthorizationHeader header = authorization.getHeader();
            connection.addRequestProperty(header.getName(), header.getTypeAndValue());
        }
        addDeviceIdentifier();
    }

    /**
     * Adds Anonymous header to request.
     */
    protected final void addAnonymousHeader() {
        // The value "1" is also picked up by prepareRequestBody as the anonymous field of the
        // signature.
        connection.addRequestProperty("X-TICKeos-Anonymous", "1");
        addDeviceIdentifier();
    }

    protected final void addDeviceIdentifier() {
        // This method is reached from several auth paths and from subclasses, and
        // addRequestProperty appends, so without this check the header could be sent twice.
        if (connection.getRequestProperties().containsKey("Device-Identifier")) {
            return;
        }

        String deviceId;

        if (BackendManager.getActiveBackend().isSessionMonitorEnabled()) {
            SessionMonitor monitor = SessionMonitor.getInstance(getContext());
            // While the monitor is inactive, the thread registers as listener and blocks for at
            // most 20 seconds. An interrupt ends the wait early, and the current id is read either
            // way, possibly before the monitor is active.
            if (!monitor.isActive()) {
                try {
                    monitor.addListener(this);
                    deviceLatch = new CountDownLatch(1);
                    deviceLatch.await(20L, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // Ignore
                }
            }
            deviceId = monitor.getCurrentId();
        } else {
            deviceId = DeviceIdHelper.getHashedDeviceId(getContext());
        }

        connection.addRequestProperty("Device-Identifier", deviceId);
    }

    public final void setAutoLogout(boolean autoLogout) {
        this.autoLogout = autoLogout;
    }

    /**
     * Save the request body as string.
     *
     * @param requestBody
     */
    private void setJsonBody(String requestBody) {
        // Null and "" both become "{}", so the body, Content-Length and body HMAC always refer to
        // valid JSON.
        if (requestBody == null || requestBody.length() == 0) {
            requestBody = "{}";
        }

        this.setRequestBody(requestBody, "application/json; charset=utf-8");
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        // Counts encoded bytes, not characters: under Android's UTF-8 default, a body containing
        // one "ä" adds 2 to the length.
        connection.setRequestProperty("Content-Length", String.valueOf(requestBody.getBytes().length));
        // Kept as a string because prepareRequestBody signs exactly this text.
        this.requestBody = requestBody;
    }

    /**
     * Add Header-Signature
     */
    @Override
    protected final void prepareRequestBody() {
        SimpleDateFormat sdf = (SimpleDateFormat) HTTP_DATE_FORMAT.clone();
        // Server-adjusted time is used so the date in both the header and the signature matches
        // the server clock, not the device clock.
        final String dateString = sdf.format(new Date(ServerTime.getServerTimeMillis()));
        connection.setRequestProperty("X-Eos-Date", dateString);

        // calculate signature:
        // message = hmac(requestBody, secret)|host(without protocol)|port-number|path(without protocol, host and port)[?query-string]|date|content-type|authorization|x-ticketos-anonymous|x-eos-sso|user-agent

        StringBuilder message = new StringBuilder();

        // add hmac signature on request body to the message
        message.append(HashUtils.hmacSha512(this.requestBody, BackendManager.getActiveBackend().getSecret()));
        // Fields follow a fixed order with "|" separators; the server must rebuild the same
        // string, so adding or reordering a field breaks every signature.
        message.append("|");

        // add host to the message
        message.append(connection.getURL().getHost());
        message.append("|");

        // add port to the message
        int port = connection.getURL().getPort();
        if (port == -1) {
            port = connection.getURL().getDefaultPort();
        }
        message.append(port);
        message.append("|");

        // add path
        // and optionally query string to the message
        if (connection.getURL().getQuery() != null) {
            // The query is part of the signed path, for example "/v1/items?id=7"; without one only
            // "/v1/items" is signed.
            message.append(connection.getURL().getPath() + "?" + connection.getURL().getQuery());
        } else {
            message.append(connection.getURL().getPath());
        }
        message.append("|");

        // add date to the message
        message.append(nullToEmpty(connection.getRequestProperty("X-Eos-Date")));
        message.append("|");

        // add content-type to the message
        message.append(nullToEmpty(connection.getRequestProperty("Content-Type")));
        message.append("|");

        // add authorization to the message
        message.append(nullToEmpty(connection.getRequestProperty("Authorization")));
        message.append("|");

        // add x-ticketos-anonymous to the message
        message.append(nullToEmpty(connection.getRequestProperty("X-TICKeos-Anonymous")));
        message.append("|");

        // add x-eos-sso to the message
        message.append(nullToEmpty(connection.getRequestProperty("X-EOS-SSO")));
        message.append("|");

        // add user-agent to message
        message.append(nullToEmpty(connection.getRequestProperty("User-Agent")));

        // The whole message is HMACed again with the backend secret; only this second HMAC goes
        // into the header.
        final String signature = HashUtils.hmacSha512(message.toString(), BackendManager.getActiveBackend().getSecret());
        connection.setRequestProperty("X-Api-Signature", signature);
    }

    /**
     * Checks whether the X-Api-Signature of the server response is valid.
     */
    @Override
    protected void validateResponse(BaseHttpResponse response) throws ServiceException {
        // signature is: hmac( hmac(body, secret) + "|" + date + "|" + content-type, secret )
        StringBuilder message = new StringBuilder();

        // add body signature with secret, encoded hex
        String hmac = HashUtils.hmacSha512(response.getBody(), BackendManager.getActiveBackend().getSecret());
        // The reply signature covers only the body HMAC, the date and the content type; unlike the
        // request signature, it has no host, path or auth fields.
        message.append(hmac);
        message.append("|");

        // add current date, for example "Thu, 15 Aug 2013 08:07:45 GMT"
        message.append(nullToEmpty(response.getHeader("X-Eos-Date")));
        message.append("|");

        // add current content-type, for example "application/json"
        message.append(nullToEmpty(response.getHeader("Content-Type")));

        // hmac the message
        String hmac1 = HashUtils.hmacSha512(message.toString(), BackendManager.getActiveBackend().getSecret());

        String signature = response.getHeader("X-Api-Signature");

        // Hex case is ignored. A reply without an X-Api-Signature header makes
        // equalsIgnoreCase(null) false, so it fails validation.
        if (hmac1.equalsIgnoreCase(signature)) {
            return;
        }

        throw new ServiceException("API-Signature " + signature + " of Server response is invalid");
    }

    @Override
    protected void checkResponse(BaseHttpResponse response) throws HttpResponseException {
        HttpResponseStatus status = response.getStatus();
        int statusCode = status.getStatusCode();

        // The logout request is sent before the exception below, and only when the session is
        // fully authenticated and autoLogout was not turned off.
        if (statusCode == HttpResponseStatus.UNAUTHORIZED && autoLogout) {
            if (SessionManager.isFullyAuthenticated(getContext())) {
                SessionManager.sendLogoutRequest(getContext());
            }
        }

        // Any status other than 200, including other 2xx codes, ends in HttpResponseException.
        if (statusCode != HttpResponseStatus.OK) {
            String responseText = response.getBody();

            if (responseText != null && responseText.length() > 0) {
                try {
                    // A JSON error body is attached to the status as an ActionMessage for the
                    // error dialog before the exception is thrown.
                    ActionMessage message = GsonHolder.getGson().fromJson(responseText, ActionMessage.class);
                    status.setErrorDialog(message);

                    if (statusCode == HttpResponseStatus.BAD_REQUEST) {
                        LogCat.w("TickeosPostRequest", "handleResponseStatus: BadRequest -> maybe ServerTimeOffset seem to be wrong.");
                        // On 400 the server date is re-stored from this response, since a wrong
                        // time offset can break the signed date.
                        storeServerDate(response);
                    }
                } catch (JsonParseException e) {
                    // An unparseable body is only logged; the exception is still thrown below.
                    LogCat.i("TickeosPostRequest", "handleResponse body: " + response.getBody());
                }
            }

            throw new HttpResponseException(response);
        }
    }

    /**
     * For null-safe concatenation
     *
     * @param value
     * @return empty string for null values, unchanged value otherwise
     */
    private static String nullToEmpty(String value) {
        // Lets absent headers add an empty field instead of the text "null" to signature strings.
        return (value == null) ? "" : value;
    }
}
