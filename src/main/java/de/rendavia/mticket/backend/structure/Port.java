/*
 * Holds the port number that Backend's URL builders add when set.
 */
package de.rendavia.mticket.backend.structure;

public class Port {
    private int portNumber;

    public final int getPortNumber() {
        return portNumber;
    }
}
