package de.rendavia.mticket.request;

import android.content.Context;
import android.os.AsyncTask;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.ServerTime;
import de.rendavia.mticket.crypto.HashUtils;
import de.rendavia.mticket.exception.HttpResponseException;
import de.rendavia.mticket.exception.ServiceException;
import de.rendavia.mticket.exception.SimpleException;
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

/**
 * Signed GET, PUT and DELETE requests; the signature and header rules match SignedPostRequest.
 */
public abstract class SignedRequest<T> extends BaseHttpRequest<T> implements SessionMonitor.SessionListener {

    /**
     * The value strings are the HTTP method names sent on the wire.
     */
    public enum HttpMethod {

        GET("GET"),
        PUT("PUT"),
        DELETE("DELETE");

        public String value;

        private HttpMethod(String value) {
            this.value = value;
        }
    }

    /**
     * SimpleDateFormat is not thread-safe, so each request formats with its own copy of this
     * shared instance.
     */
    protected static final SimpleDateFormat HTTP_DATE_FORMAT = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
    protected boolean autoLogout;
    private CountDownLatch deviceLatch;

    static {
        HTTP_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    public SignedRequest(Context context, URL url) {
        super(context, url);
        autoLogout = true;
    }

    /**
     * Add required tokens and credentials to request headers. If user has authenticated prior to other types of authentication
     * an attempt to migrate from username/password to token based authentication will be made.
     * If that attempt fails the request will throw an exception.
     * If no supported authentication type is set, an exception is thrown as well.
     * @throws SimpleException
     */
    @Override
    protected final void authenticate() throws SimpleException {
        switch (SessionManager.getAuthType(getContext())) {
            case USER_PASSWORD:
                if (!migrateCredentials(SessionManager.getCachedUsername(getContext()), SessionManager.getPassword(getContext()))) {
                    throw new SimpleException("Migration from username / password to authorization token failed");

                }
                // Succeeds only if the migration changed the stored auth type; otherwise this
                // recurses again.
                authenticate();
                break;
            case ANONYMOUS:
                connection.addRequestProperty("X-TICKeos-Anonymous", "1");
                addDeviceIdentifier();
                break;
            case TCONNECT:
                connection.addRequestProperty("Authorization", "Bearer " + SessionManager.getTConnectAccessToken(getContext()));
                addDeviceIdentifier();
                break;
            case AUTHORIZATION:
                addSessionHeaders();
                break;

            default:
                throw new SimpleException("Authentication required for Endpoint: " + url.getPath());
        }
    }

    /**
     * Returns false on any failure; a 401 also starts a background logout.
     */
    private boolean migrateCredentials(final String username, final String password) {
        LoginRequest loginRequest = new LoginRequest(username,password);
        BaseHttpRequest registrationRequest = RegistrationRequest.create(getContext(), loginRequest);

        try {
            LoginResponse loginResponse = (LoginResponse)registrationRequest.execute();

            boolean savePassword = SessionManager.hasStoredPassword(getContext());

            SessionManager.loginWithAuthorization(getContext(),username, loginResponse.getAuthorizationTypes(),savePassword);
            SessionManager.clearPassword(getContext());
            return true;

        } catch (HttpResponseException e) {
            HttpResponseStatus status = e.getHttpStatus();
            if(status != null && status.getStatusCode() == HttpResponseStatus.UNAUTHORIZED) {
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

        for (Authorization authorization : SessionManager.getAuthorizations(getContext())) {
            AuthorizationHeader header = authorization.getHeader();
            connection.addRequestProperty(header.getName(), header.getTypeAndValue());
        }
        addDeviceIdentifier();
    }

    @Override
    protected boolean requiresAuthentication() {
        return true;
    }

    private void addDeviceIdentifier() {
        if (connection.getRequestProperties().containsKey("Device-Identifier")) {
            return;
        }

        String deviceId;

        if (BackendManager.getActiveBackend().isSessionMonitorEnabled()) {
            SessionMonitor monitor = SessionMonitor.getInstance(getContext());
            // Blocks for at most 20 seconds until the session monitor is active, then uses
            // whatever id it has.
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

    @Override
    protected final void checkResponse(BaseHttpResponse response) throws HttpResponseException {
        HttpResponseStatus status = response.getStatus();
        int statusCode = status.getStatusCode();

        // 200, 204 and 404 all count as success; every other status throws.
        switch(statusCode) {
            case HttpResponseStatus.OK:   // OK
            case 204:   // NO CONTENT
                return;
            // No break here on purpose: after the optional logout, 401 falls through to default
            // and throws.
            case HttpResponseStatus.UNAUTHORIZED:
                //Log out on status code 401 if auto logout is enabled and the user is authenticated.
                if (autoLogout && SessionManager.isUserAuthenticated(getContext()) && SessionManager.isAuthenticated(getContext())) {
                    SessionManager.sendLogoutRequest(getContext());
                }
            default:
                throw new HttpResponseException(response);
            // 404 is placed after default but is still matched by the switch, so it returns
            // without throwing.
            case HttpResponseStatus.NOT_FOUND:
                return;
        }
    }

    @Override
    protected final void validateResponse(BaseHttpResponse response) throws ServiceException {
        // signature is: hmac( hmac(body, secret) + "|" + date + "|" + content-type, secret )
        StringBuilder message = new StringBuilder();

        // add body signature with secret, encoded hex
        String hmac = HashUtils.hmacSha512(response.getBody(), BackendManager.getActiveBackend().getSecret());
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

        // A missing signature header never matches, so the response is rejected.
        if (hmac1.equalsIgnoreCase(signature)) {
            return;
        }

        throw new ServiceException("API-Signature " + signature + " of Server response is invalid");
    }

    @Override
    protected final void prepareRequestBody() {
        SimpleDateFormat sdf = (SimpleDateFormat) HTTP_DATE_FORMAT.clone();
        final String dateString = sdf.format(new Date(ServerTime.getServerTimeMillis()) );
        connection.setRequestProperty("X-Eos-Date", dateString );

        // GET and DELETE usually have no body; an empty string keeps the body hash defined.
        if (this.requestBody == null ) {
            this.requestBody = "";
        }

        // calculate signature:
        // message = hmac(requestBody, secret)|host(without protocol)|port-number|path(without protocol, host and port)[?query-string]|date|content-type|authorization|x-ticketos-anonymous|x-eos-sso|user-agent

        StringBuilder message = new StringBuilder();

        // add hmac signature on request body to the message
        message.append( HashUtils.hmacSha512(this.requestBody, BackendManager.getActiveBackend().getSecret()) );
        message.append("|");

        // add host to the message
        message.append(connection.getURL().getHost());
        message.append("|");

        // add port to the message
        int port = connection.getURL().getPort();
        // -1 means no explicit port; the protocol default, for example 443 for https, is signed
        // instead.
        if (port == -1) {
            port = connection.getURL().getDefaultPort();
        }
        message.append(port);
        message.append("|");

        // add path (+ query-string) to the message
        if (connection.getURL().getQuery() != null) {
            message.append(connection.getURL().getPath() + "?" + connection.getURL().getQuery());
        } else {
            message.append(connection.getURL().getPath());
        }

        // Nine "|" separators in a fixed order; the server rebuilds this same string to check the
        // signature.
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

        // Must run after authenticate so the auth headers go into the signature.
        final String value = HashUtils.hmacSha512(message.toString(), BackendManager.getActiveBackend().getSecret());
        connection.setRequestProperty("X-Api-Signature", value);
    }

    /**
     *  For null-safe concatenation
     * @param value
     * @return empty string for null values, unchanged value otherwise
     */
    private static String nullToEmpty(String value) {
        return ( value == null ) ? "" : value;
    }
}
