/*
 * Base for rules that decide whether one ViewType is shown; the field is fixed at construction and
 * subclasses supply isVisible.
 */
package de.rendavia.mticket.view.fields.choice;

import de.rendavia.mticket.view.field.ViewType;

public abstract class VisibilityRule {
    private final ViewType field;

    public VisibilityRule(ViewType field) {
        super();
        this.field = field;
    }

    public final ViewType getField() {
        return this.field;
    }

    public abstract boolean isVisible();
}
