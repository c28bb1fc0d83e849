package de.rendavia.mticket.model.condition;

/**
 * Condition which is always {@code true}
 * @see Condition
 */
public final class AlwaysCondition extends Condition {

    /**
     * Result is constant, so instances are interchangeable.
     */
    @Override
    public boolean evaluate() {
        return true;
    }
}
