package de.rendavia.mticket;

/**
 * Answer to {@link TickeosLibrary#requestAccessToken}.
 */
public interface TickeosLibraryAccessTokenCallback {

    /**
     * Called with a token only when the answer held one.
     */
    void onAccessTokenAvailable(String accessToken);

    /**
     * @param errorCode -2 when no user is logged in, -1 when the answer held no token, else the
     *                  HTTP status (401 for a failed user authentication).
     */
    void onAccessTokenRequestFailed(int errorCode);
}
