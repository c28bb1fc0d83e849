/*
 * Wraps a field row whose value is a check box; the row container takes the taps, and the check
 * box only shows and reports its checked state.
 */
package de.rendavia.mticket.view.e;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import de.tickeos.mobile.android.R;

public final class CheckBoxFieldView extends DetailedFieldView {

    private final CheckBox checkBox;
    private final TextView label;

    public CheckBoxFieldView(ViewGroup container, View.OnClickListener listener) {
        super(container);
        this.getContainer().setOnClickListener(listener);

        this.label = (TextView) container.findViewById(R.id.tickeos_layout_field_checkbox_label);
        this.checkBox = (CheckBox) container.findViewById(R.id.tickeos_layout_field_checkbox_value);
        // With state saving and clicks turned off, the check box shows only what setChecked
        // writes, and a tap falls through to the container listener, where the caller must toggle
        // it.
        this.checkBox.setSaveEnabled(false);
        this.checkBox.setClickable(false);
    }

    @Override
    public TextView getAdditionalInfo() {
        return null;
    }

    @Override
    public TextView getValue() {
        return this.checkBox;
    }

    @Override
    public TextView getLabel() {
        return this.label;
    }

    public void setEnabled(boolean enabled) {
        this.getContainer().setEnabled(enabled);
        this.checkBox.setEnabled(enabled);
    }

    public void setChecked(boolean checked) {
        this.checkBox.setChecked(checked);
    }

    public boolean isChecked() {
        return this.checkBox.isChecked();
    }
}
