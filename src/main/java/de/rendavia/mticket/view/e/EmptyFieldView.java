/*
 * A field row that has only the detail views and no label, value or additional info, so the
 * setters for those parts do nothing.
 */
package de.rendavia.mticket.view.e;

import android.view.ViewGroup;
import android.widget.TextView;

public final class EmptyFieldView extends DetailedFieldView {

    public EmptyFieldView(ViewGroup container) {
        super(container);
    }

    @Override
    public TextView getAdditionalInfo() {
        return null;
    }

    @Override
    public TextView getValue() {
        return null;
    }

    @Override
    public TextView getLabel() {
        return null;
    }
}
