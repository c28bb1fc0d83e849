package de.rendavia.mticket.view.field;

import android.text.InputType;

import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.e.TextInputFieldView;

/**
 * A number typed in on the number keyboard, in place of the standard form's choice from min to
 * max.
 */
public final class NumberInputField extends TextInputField {

    public NumberInputField(LayoutFieldView fieldView) {
        super(fieldView);
    }

    @Override
    protected void configureInput(TextInputFieldView textField) {
        // The base configuration runs first, so the settings below replace its line count and
        // input type.
        super.configureInput(textField);

        textField.getValue().setMaxLines(1);
        // Without signed or decimal flags, this number class gives a keyboard for digits only.
        textField.setValueInputType(InputType.TYPE_CLASS_NUMBER);
    }
}
