/*
 * Follows the same row pattern as the check box field, with a SwitchCompat as the value. It is
 * looked up under the same checkbox ids, so its layout must use them.
 */
package de.rendavia.mticket.view.e;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import de.tickeos.mobile.android.R;

public final class SwitchFieldView extends DetailedFieldView {

    private final SwitchCompat switchView;
    private final TextView label;

    public SwitchFieldView(ViewGroup container, View.OnClickListener listener) {
        super(container);
        this.getContainer().setOnClickListener(listener);

        this.label = (TextView) container.findViewById(R.id.tickeos_layout_field_checkbox_label);
        this.switchView = (SwitchCompat) container.findViewById(R.id.tickeos_layout_field_checkbox_value);
        // The switch keeps no saved state and ignores taps. Touches reach the container listener
        // set above, where the caller toggles it through setChecked.
        this.switchView.setSaveEnabled(false);
        this.switchView.setClickable(false);
    }

    @Override
    public TextView getAdditionalInfo() {
        return null;
    }

    @Override
    public TextView getValue() {
        return this.switchView;
    }

    @Override
    public TextView getLabel() {
        return this.label;
    }

    /**
     * The container and the switch are enabled or disabled together.
     */
    public void setEnabled(boolean enabled) {
        this.getContainer().setEnabled(enabled);
        this.switchView.setEnabled(enabled);
    }

    public void setChecked(boolean checked) {
        this.switchView.setChecked(checked);
    }

    public boolean isChecked() {
        return this.switchView.isChecked();
    }
}
