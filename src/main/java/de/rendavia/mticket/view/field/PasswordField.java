package de.rendavia.mticket.view.field;

import android.text.InputType;

import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.e.TextInputFieldView;

/**
 * A text input whose characters are hidden, with the layout's toggle to show them.
 */
public final class PasswordField extends TextInputField {

    public PasswordField(LayoutFieldView fieldView) {
        super(fieldView);
    }

    @Override
    protected void configureInput(TextInputFieldView textField) {
        // The base configuration runs first, so the password input type below takes its place.
        super.configureInput(textField);

        // One line only: the keyboard type of the content does not apply to a password.
        textField.getValue().setMaxLines(1);
        textField.setValueInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // The toggle lets the user show and hide the typed characters.
        textField.getInputLayout().setPasswordVisibilityToggleEnabled(true);
    }

    @Override
    public boolean isSavedToFavourites() {
        // A password is never stored with a favourite.
        return false;
    }
}
