/*
 * Posts a fixed body with a given content type, skips the authentication step, does not follow
 * redirects, and returns the raw response body as the result.
 */
package de.rendavia.mticket.request;

import android.content.Context;

import de.rendavia.mticket.exception.SimpleException;

import java.net.URL;

public final class BasicAuthPostHttpRequest<T> extends PostHttpRequest {

    public BasicAuthPostHttpRequest(Context context, URL url, String requestBody, String contentType) {
        super(context, url, requestBody, contentType);
        // Turns off the redirect following enabled by the base constructor, so a 3xx reply reaches
        // checkResponse and is rejected as non-200.
        connection.setInstanceFollowRedirects(false);
    }

    @Override
    protected final void authenticate() throws SimpleException {
        // nothing todo
    }

    @Override
    protected final boolean requiresAuthentication() {
        return false;
    }

    @Override
    protected final T createResult(BaseHttpResponse response) {
        return (T) response.getBody();
    }
}
