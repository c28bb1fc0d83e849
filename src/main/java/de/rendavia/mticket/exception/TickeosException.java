package de.rendavia.mticket.exception;

/**
 * Abstract base exception class carrying a message
 *
 */
public abstract class TickeosException extends Exception {

    /**
     * @param msg the exception message
     */
    public TickeosException(String msg) {
        // Subclasses must supply a message, since this is the only constructor.
        super(msg);
    }
}
