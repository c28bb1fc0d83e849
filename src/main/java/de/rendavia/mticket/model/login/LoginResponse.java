/*
 * Holds the list of Authorization entries that a login answer carries, with a getter, a setter and
 * a toString that prints the list.
 */
package de.rendavia.mticket.model.login;

import java.util.List;

public class LoginResponse {

    /**
     * Null until set; the getter returns this same list object.
     */
    private List<Authorization> authorization_types;

    public final List<Authorization> getAuthorizationTypes() {
        return authorization_types;
    }

    public final void setAuthorizationTypes(final List<Authorization> authorizationTypes) {
        this.authorization_types = authorizationTypes;
    }

    @Override
    public String toString() {
        return "LoginResponse{" +
                "authorization_types=" + authorization_types +
                '}';
    }

}
