/*
 * A visibility rule whose isVisible answers false every time, without touching the field.
 */
package de.rendavia.mticket.view.fields.choice;

import de.rendavia.mticket.view.field.ViewType;

public final class NeverVisibleRule extends VisibilityRule {

    public NeverVisibleRule(ViewType field) {
        super(field);
    }

    @Override
    public final boolean isVisible() {
        return false;
    }
}
