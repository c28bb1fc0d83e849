package de.rendavia.mticket.exception;

import de.rendavia.mticket.request.BaseHttpResponse;
import de.rendavia.mticket.request.HttpResponseStatus;

/**
 * Exception based on an HTTP response. Contains the response status.
 *
 */
public final class HttpResponseException extends TickeosException {

    private BaseHttpResponse response;

    /**
     * @param response The response causing the exception
     */
    public HttpResponseException(BaseHttpResponse response) {
        // Reads the status twice, so a null response or a null status throws here, before the
        // exception exists.
        super(response.getStatus().getStatusCode()
                + " - " + response.getStatus().getStatusCodeMessage());
        // The response is kept so callers can inspect more than the status that formed the
        // message.
        this.response = response;
    }


    /**
     * @return the response that caused the exception
     */
    public BaseHttpResponse getResponse() {
        return response;
    }

    /**
     * @return the response status of the response
     */
    public HttpResponseStatus getHttpStatus() {
        // Delegates to the stored response on each call rather than caching the status.
        return response.getStatus();
    }
}
