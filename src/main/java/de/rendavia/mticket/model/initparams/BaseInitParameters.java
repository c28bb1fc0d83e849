/*
 * Holds an id, readable through getId, and a package name.
 */
package de.rendavia.mticket.model.initparams;

public class BaseInitParameters {

    private String id;

    private String package_name;

    public final String getId() {
        return id;
    }

}
