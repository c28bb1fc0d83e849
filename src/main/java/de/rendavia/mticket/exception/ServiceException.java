package de.rendavia.mticket.exception;

/**
 * Exception thrown by the Tickeos library.
 * 
 */
public final class ServiceException extends Exception {

	/**
	 * @param msg the exception message
	 */
	public ServiceException(String msg) {
		// The message is passed through unchanged; no cause is attached.
		super(msg);
	}
}
