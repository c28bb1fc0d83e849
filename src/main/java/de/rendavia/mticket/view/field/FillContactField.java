/*
 * Shows a fixed row with the fill-with-contact icon and label, and its bindHolder asks the hosting
 * activity to show the contact picker. It adds nothing to the form JSON.
 */
package de.rendavia.mticket.view.field;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.rendavia.gson.JsonObject;
import de.rendavia.mticket.model.product.FormField;
import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.e.EmptyFieldView;
import de.rendavia.mticket.view.e.FieldView;
import de.tickeos.mobile.android.R;

public final class FillContactField extends ViewType {
    private TextView label;
    private ImageView icon;

    public FillContactField(LayoutFieldView layoutField) {
        super(layoutField);
    }

    @Override
    protected FieldView createHolder(LayoutInflater inflater, FormField formField) {
        View view = inflater.inflate(R.layout.tickeos_layoutfield_display_icon, getFieldView(), false);
        icon = (ImageView) view.findViewById(R.id.img_icon);
        icon.setImageResource(R.drawable.tickeos_ic_fillwithcontactdata);
        label = (TextView) view.findViewById(R.id.tickeos_layout_field_label);
        label.setText(R.string.tickeos_fillwithcontact);
        // EmptyFieldView wraps the row; the icon and label are already set, so nothing is bound
        // from the FormField.
        FieldView holder = new EmptyFieldView((ViewGroup) view);
        return holder;
    }

    @Override
    protected void bindHolder(FieldView holder) {
        getActivity().showContactPicker();
    }

    @Override
    public final void addToJson(JsonObject json, boolean ignoreErrors, boolean validateGroup) {

    }
}
