/*
 * Carries the name, type and value of one authorization header, read through getters only; no code
 * here sets them.
 */
package de.rendavia.mticket.model.login;

public final class AuthorizationHeader {

    private String name;
    private String type;
    private String value;

    public final String getType() {
        return type;
    }

    public final String getValue() {
        return value;
    }

    /**
     * Joins type and value with a single space, e.g. type "X" and value "y" give "X y"; a null
     * part prints as "null".
     */
    public final String getTypeAndValue() {
        return type + " " + value;
    }

    @Override
    public final String toString() {
        return "AuthorizationHeader{" +
                "name='" + name + '\'' +
                ", type='" + type + '\'' +
                ", value='" + value + '\'' +
                '}';
    }

    public final String getName() {
        return name;
    }

}
