/*
 * Holds a username and password that can only be written here; no getter reads them back.
 */
package de.rendavia.mticket.model.login;

public final class Credentials {

    private String username;
    private String password;

    public final void setUsername(final String username) {
        this.username = username;
    }

    public final void setPassword(final String password) {
        this.password = password;
    }

}
