/*
 * Single-method contract: implementers act when release is called, taking and returning nothing.
 */
package de.rendavia.mticket.view;

public interface Callback {
    void release();
}
