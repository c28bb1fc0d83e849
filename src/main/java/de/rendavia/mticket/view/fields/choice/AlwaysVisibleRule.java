/*
 * A visibility rule whose isVisible answers true every time, without touching the field.
 */
package de.rendavia.mticket.view.fields.choice;

import de.rendavia.mticket.view.field.ViewType;

public final class AlwaysVisibleRule extends VisibilityRule {

    public AlwaysVisibleRule(ViewType field) {
        super(field);
    }

    @Override
    public final boolean isVisible() {
        return true;
    }

}
