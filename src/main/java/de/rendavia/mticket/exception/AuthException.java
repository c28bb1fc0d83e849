package de.rendavia.mticket.exception;

/**
 * An authentication related exception.
 *
 */
public class AuthException extends Exception {

    /**
     * Has no constructors besides the default, so instances carry neither a message nor a cause.
     */
    private static final long serialVersionUID = 6974360915365832222L;

}
