package de.rendavia.mticket.exception;

/**
 * Exception thrown if there's no username
 *
 */
public class NoUsernameException extends AuthException {

    /**
     * Carries no message or cause, so callers learn only that no username was available.
     */
    private static final long serialVersionUID = -3739429221561725986L;

}
