/*
 * Sends a POST request and accepts only a 200 reply. The body and content type are fixed once by
 * setRequestBody. Without a body, requestBody stays null and the base class connects without
 * writing anything.
 */
package de.rendavia.mticket.request;

import android.content.Context;

import de.rendavia.mticket.exception.HttpResponseException;
import de.rendavia.mticket.exception.ServiceException;

import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;

public abstract class PostHttpRequest<T> extends BaseHttpRequest<T> {

    public PostHttpRequest(Context context, URL url) {
        super(context, url);
    }

    public PostHttpRequest(Context context, URL url, String requestBody, String contentType) {
        super(context, url);
        setRequestBody(requestBody, contentType);
    }

    @Override
    protected final void configureConnection(HttpURLConnection con) {
        try {
            con.setRequestMethod("POST");
            // setDoOutput is needed so that BaseHttpRequest.execute can obtain the output stream.
            con.setDoOutput(true);
        } catch (ProtocolException e) {
            e.printStackTrace();
        }
    }

    protected final void setRequestBody(String requestBody, String contentType) {
        connection.setRequestProperty("Content-Type", contentType);
        // Content-Length counts encoded bytes, not characters: with a UTF-8 default charset, "äb"
        // gives 3.
        connection.setRequestProperty("Content-Length", String.valueOf(requestBody.getBytes().length));

        this.requestBody = requestBody;
    }

    @Override
    protected void prepareRequestBody() {
        // nothing todo
    }

    @Override
    protected void validateResponse(BaseHttpResponse response) throws ServiceException {
        // nothing todo
    }

    @Override
    protected void checkResponse(BaseHttpResponse response) throws HttpResponseException {
        // Every other code, including 204 and redirects, throws HttpResponseException.
        if (response.getStatus().getStatusCode() != HttpResponseStatus.OK) {
            throw new HttpResponseException(response);
        }
    }
}
