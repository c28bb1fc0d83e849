/*
 * Yes-or-no rule; ChangeableIfDeserializer picks which subclass to build from JSON.
 */
package de.rendavia.mticket.model.condition;

public abstract class Condition {

    public abstract boolean evaluate();

}
