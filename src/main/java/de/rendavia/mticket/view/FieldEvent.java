/*
 * Carries an action string, a scope of GLOBAL or SUBPRODUCT, an optional Bundle of extras and a
 * handler view type, passed to a FieldEventListener. Both constructors leave the scope at GLOBAL
 * and the extras null.
 */
package de.rendavia.mticket.view;

import android.os.Bundle;

import de.rendavia.mticket.view.field.ViewType;

public final class FieldEvent {
    private int scope = FieldEvent.GLOBAL;
    public static final int GLOBAL = 0;
    public static final int SUBPRODUCT = 1;

    private String action;
    private Bundle extras;

    private ViewType handler;

    public FieldEvent() {}

    public FieldEvent(String action) {
        this.action = action;
    }

    public final ViewType getHandler() {
        return handler;
    }

    public final int getScope() {
        return scope;
    }

    public final String getAction() {
        return action;
    }

    public final Bundle getExtras() {
        return extras;
    }

    /**
     * Creates the Bundle on first use so callers can add extras without a null check; getExtras
     * still returns null until this is called.
     */
    public final Bundle ensureExtras() {
        if (extras == null) {
            extras = new Bundle();
        }
        return extras;
    }

    @Override
    public final String toString() {
        // Scope prints by name for the two known values and as a number otherwise. Extras appear
        // only as a presence marker, not their contents.
        return new StringBuilder()
                .append("FieldEvent{scp=")
                .append(scope == GLOBAL ? "GLOBAL" : scope == SUBPRODUCT ? "SUBPRODUCT" : Integer.toString(scope))
                .append(", act='").append(action).append('\'')
                .append(", ").append(extras != null ? "(has extras)}" : "}")
                .toString();
    }
}
