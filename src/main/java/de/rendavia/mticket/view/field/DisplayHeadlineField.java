/*
 * Renders a display-only headline field by inflating the headline layout, wrapping it in a
 * text-input holder and filling its graphic, text and additional info through the inherited
 * binders.
 */
package de.rendavia.mticket.view.field;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import de.rendavia.mticket.model.product.FormField;
import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.e.FieldView;
import de.rendavia.mticket.view.e.TextInputFieldView;
import de.tickeos.mobile.android.R;

public final class DisplayHeadlineField extends DisplayTextField {

    protected boolean emphasized = false;
    protected boolean bold = false;

    public DisplayHeadlineField(LayoutFieldView view) {
        super(view);
    }

    @Override
    protected final FieldView createHolder(LayoutInflater inflater, FormField fieldModel) {
        // The parent is passed only for layout parameters; with attachToRoot false the inflated
        // view is not added to it here.
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.tickeos_layoutfield_display_headline, getFieldView(), false);
        TextInputFieldView holder = new TextInputFieldView(view);
        super.bindGraphic((FieldView) holder, fieldModel);
        super.bindText((FieldView) holder, fieldModel);
        super.bindAdditionalInfo((FieldView) holder, fieldModel);

        return holder;
    }

}
