/*
 * Single-method callback that receives the typed result of a request.
 */
package de.rendavia.mticket.request;

public interface ResultListener<T> {

    void onResult(T result);
}
