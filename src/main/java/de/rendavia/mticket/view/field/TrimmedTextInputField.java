/*
 * Text input field that strips all whitespace from the entered value when the input loses focus,
 * then shows and validates the result. The text is replaced only when stripping changed it from
 * the stored value.
 */
package de.rendavia.mticket.view.field;

import android.view.View;

import de.rendavia.mticket.model.product.FormField;
import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.e.TextInputFieldView;

/**
 * A specialized FormField omitting provided whitespaces.
 * For use with fields that have no whitespaces (e.g. credit card).
 */
public final class TrimmedTextInputField extends TextInputField {

    public TrimmedTextInputField(LayoutFieldView fieldView) {
        super(fieldView);
    }

    @Override protected void bindInput(final TextInputFieldView field, FormField formField) {
        TextInputField.bindText(field, formField);

        bindHolder(field);

        field.getValue().setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    // The \s class matches any whitespace, so "1234 5678" becomes "12345678".
                    final String current = field.getValue().getText().toString().replaceAll("\\s", "");
                    if (!current.equals(getValue())) {
                        field.setValueText(current);
                        setValueWithValidation(current, false);
                    }
                }
            }
        });
    }
}
