/*
 * Builds and holds a Credentials object from the username and password given to its constructor.
 */
package de.rendavia.mticket.model.login;

public final class LoginRequest {

    private Credentials credentials = new Credentials();

    public LoginRequest(final String username, final String password) {
        credentials.setUsername(username);
        credentials.setPassword(password);
    }

}
