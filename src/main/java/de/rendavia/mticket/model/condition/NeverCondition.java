package de.rendavia.mticket.model.condition;

/**
 * Condition which is always {@code false}
 * @see Condition
 */
public final class NeverCondition extends Condition {

    /**
     * Result is constant, so instances are interchangeable.
     */
    @Override
    public boolean evaluate() {
        return false;
    }

}
