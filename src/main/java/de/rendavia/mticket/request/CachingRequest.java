/*
 * Fetches a GET response whose body is AES-decrypted and then gunzipped into a string, and falls
 * back to a signed POST when that fails. readResponse picks the input or error stream by status,
 * logs error statuses to the log database, and builds a BaseHttpResponse only if gunzip yields
 * text. If reading, decryption or gunzip leaves no response, fetchFallback runs the request from
 * getRequest() and its response is used instead. The connection is then disconnected, and the
 * server date is stored from whichever response is returned.
 */
package de.rendavia.mticket.request;

import android.content.Context;

import androidx.annotation.NonNull;

import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.crypto.AesCrypto;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.exception.HttpResponseException;
import de.rendavia.mticket.exception.ServiceException;
import de.rendavia.mticket.exception.SimpleException;
import de.rendavia.mticket.model.log.GelfLog;
import de.rendavia.mticket.model.log.LogRecord;
import de.rendavia.mticket.peer.LogMessagePeer;
import de.rendavia.mticket.security.HeaderBundle;
import de.rendavia.mticket.security.HttpUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Subclasses supply the fallback request and an endpoint name that is used only in log texts.
 */
public abstract class CachingRequest<T> extends GetHttpRequest<T> {

    public CachingRequest(Context context, URL url) {
        super(context, url);
    }

    /**
     *  {@inheritDoc}
     *  Reads and decrypts the whole response body into a BaseHttpResponse. If that fails,
     *  the result is fetched with the request from {@link #getRequest()} instead.
     */
    @Override
    protected final BaseHttpResponse readResponse(HttpURLConnection connection) throws ServiceException, IOException, HttpResponseException {
        HttpResponseStatus status = new HttpResponseStatus(connection);
        HeaderBundle header = new HeaderBundle(connection.getHeaderFields());
        InputStream inputStream = null;
        BaseHttpResponse response = null;
        String body;

        try {
            // Statuses of 400 and up are still read and decrypted, so a 404 whose body gunzips
            // yields a response carrying 404 rather than triggering the fallback.
            if (status.getStatusCode() < 400) {
                inputStream = connection.getInputStream();
            } else {
                inputStream = connection.getErrorStream();

                // One log record is inserted into the database for each error status, before the
                // body is read.
                LogRecord log = new GelfLog(GelfLog.Level.LEVEL_ERROR, "StatusCode " + status.getStatusCode() + " for " + getEndpointName() + " returned", getContext());
                log.setMessage("StatusCode " + status.getStatusCode() + " ("+ status.getStatusCodeMessage() + ") for " + getEndpointName() + " returned. url=" + url);
                new LogMessagePeer(DatabaseProvider.getInstance(getContext())).insert(log);
            }

            byte[] encodedBody = HttpUtils.readStreamToBytes(inputStream);
            byte[] decrypted = AesCrypto.decrypt(encodedBody, AesCrypto.getAesKey());

            // Stays null when gunzip throws, which is the only signal the later null check has
            // that decryption produced no usable body.
            String gzip = null;
            try {
                gzip = AesCrypto.gunzip(decrypted);
            } catch (Exception e) {
                LogCat.stackTrace("StaticGetRequest", e);

                LogRecord log = new GelfLog(GelfLog.Level.LEVEL_ERROR, "Response from " + getEndpointName() + " could not be decrypted", getContext());
                log.setMessage("Response from " + getEndpointName() + " could not be decrypted. url=" + url);
                new LogMessagePeer(DatabaseProvider.getInstance(getContext())).insert(log);
            }

            if (gzip != null) {
                body = gzip;
                response = new BaseHttpResponse(status, header, body);
            }
        } catch (IOException e) {
            LogCat.stackTrace("StaticGetRequest", e.getClass().getSimpleName() + " while reading input stream. " + e.getMessage(), e);
        } finally {
            // The stream is closed in every case; a failure to close is only logged.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    LogCat.stackTrace("StaticGetRequest", e);
                }
            }
        }

        // Covers an IOException while reading, a failed gunzip and an undecryptable body alike.
        if (response == null) {
            //in case of any parsing issues try to fetch result directly from server
            response = fetchFallback();
        }

        // Disconnects only after the fallback has finished, so the original connection stays open
        // while the POST runs.
        connection.disconnect();

        if (response != null) {
            storeServerDate(response);
        }

        return response;
    }

    /**
     * Builds the signed POST that fetchFallback executes when the cached GET body cannot be read.
     */
    public abstract SignedPostRequest<T> getRequest();

    @NonNull
    protected abstract String getEndpointName();

    /**
     * Fetch result directly from server in case of a previously occurred error
     *
     * @return {@code null} if the request fails with a SimpleException
     */
    private BaseHttpResponse fetchFallback() throws HttpResponseException, ServiceException, IOException {
        BaseHttpRequest request = getRequest();
        try {
            request.execute();
            return request.getResponse();
        } catch (SimpleException e) {
            LogCat.stackTrace("StaticGetRequest", e);
        }
        return null;
    }
}
