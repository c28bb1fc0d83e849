/*
 * Pairs a protocol and port with host credentials, set one by one or copied from another
 * HostCredentials object, plus a settable htaccess id.
 */
package de.rendavia.mticket.model.messages;

public final class ProtocolPort extends HostCredentials {

    private int htaccess_id;

    private String protocol;
    private int port;

    public ProtocolPort() {}

    private ProtocolPort(String host, String realm, String username, String password) {
        super(host, realm, username, password);
    }

    /**
     * Copies host, realm, username and password from storage at construction, so later changes to
     * storage do not reach this object; a null storage throws NullPointerException.
     */
    public ProtocolPort(HostCredentials storage, String protocol, int port) {
        this(storage.getHost(), storage.getRealm(), storage.getUsername(), storage.getPassword());
        this.protocol = protocol;
        this.port = port;
    }

    public final void setHtaccessId(int id) {
        this.htaccess_id = id;
    }

    public final String getProtocol() {
        return protocol;
    }

    public final void setProtocol(final String protocol) {
        this.protocol = protocol;
    }

    public final int getPort() {
        return port;
    }

    public final void setPort(final int port) {
        this.port = port;
    }

}
