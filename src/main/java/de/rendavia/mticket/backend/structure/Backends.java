/*
 * Wraps the backend list; getInstances returns it, or null when unset.
 */
package de.rendavia.mticket.backend.structure;

import java.util.List;

public class Backends {
    private List<Backend> instances = null;

    public final List<Backend> getInstances() {
        return instances;
    }
}
