/*
 * Builds the standard text-input row for a form field from the default layout. The graphic and
 * text are filled from the field definition before the layout is updated.
 */
package de.rendavia.mticket.view.field;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import de.rendavia.mticket.model.product.FormField;
import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.e.FieldView;
import de.rendavia.mticket.view.e.TextInputFieldView;
import de.tickeos.mobile.android.R;

/**
 * Field view using the default layout.
 */
public class DefaultFieldView extends DisplayTextField {

    public DefaultFieldView(LayoutFieldView layoutField) {
        super(layoutField);
    }

    @Override
    protected final FieldView createHolder(LayoutInflater inflater, FormField field) {
        // The layout is inflated without being attached to getFieldView(), which only supplies its
        // layout parameters.
        ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.tickeos_layoutfield_default, getFieldView(), false);
        TextInputFieldView holder = new TextInputFieldView(layout);
        bindGraphic(holder, field);
        bindText((FieldView) holder, field);
        updateLayout(holder);
        return holder;
    }

}
