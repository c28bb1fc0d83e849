package de.rendavia.mticket.exception;

/**
 * Wrapper exception to transform/append message to wrapped exception.
 * 
 */
public final class WrappedException extends Exception {

    /**
     * @param message message
     * @param throwable wrapped throwable
     */
    public WrappedException(String message, Throwable throwable) {
        // The wrapped throwable stays available as the cause, while the message replaces its text.
        super(message, throwable);
    }

    /**
     * @param message the exception message
     */
    public WrappedException(String message) {
        super(message);
    }

    /**
     * @param throwable wrapped throwable
     */
    public WrappedException(Throwable throwable) {
        // With only a cause, the message is derived from the cause as usual for Exception.
        super(throwable);
    }

    public WrappedException() {
        super();
    }

}
