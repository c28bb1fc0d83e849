/*
 * Issues a GET whose body is left on the connection, not buffered. readResponse returns a response
 * holding only status and headers and calls handleAuthFailure on a 401. createResult then streams
 * the body through the subclass's readStream, but only for status 200.
 */
package de.rendavia.mticket.request;

import android.content.Context;

import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.exception.HttpResponseException;
import de.rendavia.mticket.exception.ServiceException;
import de.rendavia.mticket.security.HeaderBundle;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public abstract class SimpleGetRequest<Result> extends GetHttpRequest<Result> {

    public SimpleGetRequest(Context context, URL url) {
        super(context, url);
    }

    /**
     *  {@inheritDoc}
     *  Leaves the body unread, so that createResult can read it from the connection's stream.
     */
    @Override
    protected final BaseHttpResponse readResponse(HttpURLConnection connection) throws ServiceException, IOException, HttpResponseException {
        HttpResponseStatus status = new HttpResponseStatus();
        status.setStatusCode(connection.getResponseCode());
        status.setStatusCodeMessage(connection.getResponseMessage());
        HeaderBundle header = new HeaderBundle(connection.getHeaderFields());

        // Handles the 401 but still returns a response, so the caller receives the status.
        if (status.getStatusCode() == HttpResponseStatus.UNAUTHORIZED) {
            handleAuthFailure();
        }

        // The body is null; subclasses must not expect getBody to hold data.
        return new BaseHttpResponse(status, header, null);
    }

    @Override
    protected final Result createResult(BaseHttpResponse response) {
        try {
            // Any status other than 200, including other 2xx codes, yields a null result without
            // the stream being opened.
            if (response.getStatus().getStatusCode() == HttpResponseStatus.OK) {
                InputStream inputStream = connection.getInputStream();
                return readStream(inputStream);
            }
        } catch (IOException e) {
            LogCat.stackTrace("BaseHttpRequest", e);
            // The IOException is recorded on the status instead of thrown, and the result is null.
            response.getStatus().setException(e);
        }

        return null;
    }

    protected abstract Result readStream(InputStream stream) throws IOException;

    @Override
    protected final boolean requiresAuthentication() {
        return false;
    }
}
