/*
 * Callback that receives the status of a failed request, including locally mapped network errors.
 */
package de.rendavia.mticket.request;

public interface ErrorListener {

    void onError(final HttpResponseStatus status);
}
