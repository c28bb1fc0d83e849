package de.rendavia.mticket.model.auth;

/**
 * Response model of the client authentication.
 * 
 */
public class ClientAuthResponse {

    /** the auth token to use when communicating with the mobile backend. */
    @SuppressWarnings("unused")
    private String access_token;

    /**
     * Returns the auth token to use when communicating with the mobile backend.
     *
     * @return the auth token
     */
    public final String getAccessToken() {
        // This is null if the response carried no access_token.
        return access_token;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // The full token is printed, so the returned string contains the credential.
        return "TClientAuthResponse{" +
                "access_token='" + access_token + '\'' +
                '}';
    }
}
