package de.rendavia.mticket.model.auth;

/**
 * Response model of the connect authentication.
 * 
 */
public class ConnectAuthResponse {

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

    /** the user's e-mail address. */
    @SuppressWarnings("unused")
    private String email;

    /**
     * Returns the user's e-mail address.
     *
     * @return the e-mail address.
     */
    public final String getEmail() {
        return email;
    }

    /** the user's first name. */
    @SuppressWarnings("unused")
    private String first_name;

    /**
     * @return the user's first name.
     */
    public final String getFirstName() {
        return first_name;
    }

    /** the user's last name. */
    @SuppressWarnings("unused")
    private String last_name;

    /**
     * @return the user's last name.
     */
    public final String getLastName() {
        return last_name;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // Only the token appears here; the e-mail and names are left out of the string.
        return "TConnectAuthResponse{" +
                "access_token='" + access_token + '\'' +
                '}';
    }
}
