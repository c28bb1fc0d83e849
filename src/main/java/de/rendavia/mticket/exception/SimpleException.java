package de.rendavia.mticket.exception;

/**
 * Simple exception class
 *
 */
public final class SimpleException extends Exception {

	/**
	 * @param msg the exception message
	 */
	public SimpleException(String msg) {
		// The message is passed through unchanged; no cause is attached.
		super(msg);
	}
}
