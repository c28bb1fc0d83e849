package de.rendavia.mticket.model.customer;

/**
 * One part of a suggested address
 */
public final class OptionParameter {

    /**
     * Name of this parameter
     */
    private String name;
    private String request_block;
    private String value;

    public final String getName() {
        return name;
    }

    /**
     * Returns the request_block field under a camel-case getter name.
     */
    public final String getRequestBlock() {
        return request_block;
    }

    public final String getValue() {
        return value;
    }
}
