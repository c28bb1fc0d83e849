package de.rendavia.callback;

import de.rendavia.mticket.request.HttpResponseStatus;

/**
 * Callback interfaces.
 */
public final class Callbacks {

    /**
     * Listener that receives an HTTP response status.
     */
    public interface ResponseListener {
        /**
         * Called with the HTTP response status.
         *
         * @param status the HTTP response status.
         */
        void onResponse(final HttpResponseStatus status);
    }

    /**
     * Listener that is informed about a failed user authentication.
     */
    public interface AuthFailureListener {
        /**
         * Called when the user authentication is wrong.
         */
        void onUserAuthentificationWrong();
    }
}
