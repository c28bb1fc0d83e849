package de.rendavia.mticket.model.rules;

/**
 * Base class of the filters collected in a {@link FilterChain}.
 */
public abstract class Filter {
}
