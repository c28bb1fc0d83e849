/*
 * Base type holding a host, realm, username and password, each readable and writable through final
 * getters and setters. Subclasses can fill all four at once through the protected constructor. The
 * public no-argument constructor leaves them null.
 */
package de.rendavia.mticket.model.messages;

public abstract class HostCredentials {

    public HostCredentials() { }

    /**
     * Stores the four values as given, with no check for null or empty strings.
     */
    protected HostCredentials(String host, String realm, String username, String password) {
        this.host = host;
        this.realm = realm;
        this.username = username;
        this.password = password;
    }

    private String host;
    private String realm;
    private String username;
    private String password;

    public final String getHost() {
        return host;
    }

    public final void setHost(String host) {
        this.host = host;
    }

    public final String getRealm() {
        return realm;
    }

    public final void setRealm(String realm) {
        this.realm = realm;
    }

    public final String getUsername() {
        return username;
    }

    public final void setUsername(String username) {
        this.username = username;
    }

    public final String getPassword() {
        return password;
    }

    public final void setPassword(String password) {
        this.password = password;
    }

}
