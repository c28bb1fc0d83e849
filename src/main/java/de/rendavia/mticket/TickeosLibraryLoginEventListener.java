package de.rendavia.mticket;

/**
 * Told when a user logs in to or out of the shop.
 */
public interface TickeosLibraryLoginEventListener {

    /**
     * Login and logout come as separate calls, with no user data passed.
     */
    void onUserLoggedIn();

    void onUserLoggedOut();
}
