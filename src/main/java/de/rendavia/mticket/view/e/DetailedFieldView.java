/*
 * Base class for field rows that have the shared detail views: description, correction, error
 * text, error divider and divider. Each is looked up once in the container and returned by a final
 * getter. A layout may lack any of them, in which case its getter returns null and the FieldView
 * setters skip it.
 */
package de.rendavia.mticket.view.e;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import de.tickeos.mobile.android.R;

public abstract class DetailedFieldView extends FieldView {
    private final TextView description;
    private final TextView correction;
    private final TextView error;
    private final View errorDivider;
    private final View divider;

    public DetailedFieldView(ViewGroup container) {
        super(container);

        this.description = (TextView) container.findViewById(R.id.tickeos_layout_field_description);
        this.correction = (TextView) container.findViewById(R.id.tickeos_layout_field_correction);
        this.error = (TextView) container.findViewById(R.id.tickeos_layout_field_error);
        this.errorDivider = container.findViewById(R.id.tickeos_layout_field_error_divider);
        this.divider = container.findViewById(R.id.tickeos_layout_field_divider);

        // A generated id replaces the layout id, so each inflated copy of this layout gives its
        // error and correction views distinct ids, and later lookups by the layout id no longer
        // find them.
        if (this.error != null) {
            this.error.setId(ViewCompat.generateViewId());
        }

        if (this.correction != null) {
            this.correction.setId(ViewCompat.generateViewId());
        }
    }

    @Override
    public final TextView getDescription() {
        return this.description;
    }

    @Override
    public final TextView getCorrection() {
        return this.correction;
    }

    @Override
    public final View getErrorDivider() {
        return this.errorDivider;
    }

    @Override
    public final View getDivider() {
        return this.divider;
    }

    @Override
    public final TextView getError() {
        return this.error;
    }
}
