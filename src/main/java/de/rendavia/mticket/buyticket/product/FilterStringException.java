package de.rendavia.mticket.buyticket.product;

/**
 * Thrown when an integrating app does not handle a product's filter string: no
 * ExternalProductReceiver is registered, or none of them took the product.
 */
public final class FilterStringException extends RuntimeException {

    /**
     * @param msg the exception message
     */
    public FilterStringException(String msg) {
        // Unchecked, so it passes through callers that don't declare it.
        super(msg);
    }
}
