/*
 * A field row with a label, a TextInputLayout, an editable value and an additional-info view;
 * showAdditionalInfo in FieldView makes the last one visible.
 */
package de.rendavia.mticket.view.e;

import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.google.android.material.textfield.TextInputLayout;

import de.tickeos.mobile.android.R;

public final class TextInputFieldView extends DetailedFieldView {

    private final TextView label;
    private final TextInputLayout inputLayout;
    private final TextView value;
    private final TextView additionalInfo;

    public TextInputFieldView(ViewGroup container) {
        super(container);

        this.label = (TextView) container.findViewById(R.id.tickeos_layout_field_label);
        this.inputLayout = (TextInputLayout) container.findViewById(R.id.tickeos_layout_field_textinputlayout);
        this.value = (TextView) container.findViewById(R.id.tickeos_layout_field_value);
        this.additionalInfo = (TextView) container.findViewById(R.id.tickeos_layout_field_additional_info);

        // The value view gets a generated id so each inflated copy holds a distinct one, and after
        // this it can no longer be found by its layout id.
        if (this.value != null) {
            this.value.setId(ViewCompat.generateViewId());
        }
    }

    @Override
    public TextView getLabel() {
        return this.label;
    }

    /**
     * This getter is not part of FieldView; callers that need the TextInputLayout itself use it.
     */
    public TextInputLayout getInputLayout() {
        return this.inputLayout;
    }

    @Override
    public TextView getValue() {
        return this.value;
    }

    @Override
    public TextView getAdditionalInfo() {
        return this.additionalInfo;
    }
}
