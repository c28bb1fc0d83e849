package de.rendavia.mticket.session;

/**
 * Listener which is informed about (login or logout) changes of the current session
 */
public interface SessionListener {

    /**
     * Called from SessionManager each time a new authorization is set.
     */
    void onLogin();

    /**
     * Called from SessionManager each time an authorization is reset/removed
     */
    void onLogout();

}
