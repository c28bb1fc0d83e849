package de.rendavia.mticket.session;

/**
 * How the user is signed in to the shop backend; stored by name in the shared preferences.
 */
public enum MobileShopAuthType {
    /**
     * Stored by name: renaming a constant loses a saved sign-in type.
     */
    NONE,
    USER_PASSWORD,
    ANONYMOUS,
    AUTHORIZATION,
    TCONNECT
}
