/*
 * Holds one authorization entry with a name, a type and an AuthorizationHeader; only the header
 * has a getter, and toString prints all three fields.
 */
package de.rendavia.mticket.model.login;

public final class Authorization {

    private String name;
    private String type;
    private AuthorizationHeader header;

    public final AuthorizationHeader getHeader() {
        return header;
    }

    @Override
    public final String toString() {
        return "Authorization{" +
                "name='" + name + '\'' +
                ", type='" + type + '\'' +
                ", header=" + header +
                '}';
    }

}
