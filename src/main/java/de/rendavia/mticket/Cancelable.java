package de.rendavia.mticket;

/**
 * Work that can be cancelled while it runs.
 */
public interface Cancelable {
    void cancel();

    /**
     * Lets running work check between steps whether it should stop.
     */
    boolean isCancelled();
}
