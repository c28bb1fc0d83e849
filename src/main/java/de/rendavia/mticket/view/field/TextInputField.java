/*
 * Backs a form field with a text input whose keyboard comes from the content's "keyboard_type".
 * createHolder inflates the layout, and bindInput sets the label, input type, editor action
 * listener and a focus listener. Losing focus commits the trimmed text with validation when it
 * differs from the current value. The Next action stores the text and moves focus on, while Done
 * toggles the soft keyboard. The value is saved to and restored from a Bundle and sent in JSON as
 * a string.
 */
package de.rendavia.mticket.view.field;

import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import de.rendavia.gson.JsonObject;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.model.product.FormField;
import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.e.FieldView;
import de.rendavia.mticket.view.e.TextInputFieldView;
import de.tickeos.mobile.android.R;

import java.util.HashMap;

public class TextInputField extends ViewType implements TextView.OnEditorActionListener {

    /**
     * Maps keyboard_type names to Android input type flags; configureInput treats any name not
     * listed here like "text".
     */
    private static final HashMap<String, Integer> keyboardTypes = new HashMap<>();
    static {
        // "text" capitalizes sentences, while "numbertext" is plain text without that flag.
        keyboardTypes.put("text", InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_CLASS_TEXT);
        keyboardTypes.put("numbertext", InputType.TYPE_CLASS_TEXT);
        keyboardTypes.put("number", InputType.TYPE_CLASS_NUMBER);
        keyboardTypes.put("phone", InputType.TYPE_CLASS_PHONE);
        keyboardTypes.put("email", InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT);
        keyboardTypes.put("url", InputType.TYPE_TEXT_VARIATION_URI | InputType.TYPE_CLASS_TEXT);
    }

    public TextInputField(LayoutFieldView fieldView) {
        super(fieldView);
    }

    @Override
    protected FieldView createHolder(final LayoutInflater inflater, final FormField field){
        final ViewGroup container = (ViewGroup) inflater.inflate(R.layout.tickeos_autocomplete_inline, getFieldView(), false);
        TextInputFieldView textField = new TextInputFieldView(container);

        bindInput(textField, field);

        return textField;
    }

    /**
     * Overridable by subclasses; the label and input type are set before the focus listener is
     * attached.
     */
    protected void bindInput(final TextInputFieldView textField, final FormField field) {
        bindText(textField, field);

        configureInput(textField);

        textField.getValue().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Commits only on focus loss, and only if the trimmed text differs from
                // getValue(); with value "abc", leaving " abc " causes no validation.
                if (!hasFocus) {
                    String str = textField.getValue().getText().toString().trim();
                    if (!str.equals(getValue())) {
                        setValueWithValidation(str, false);
                    }
                }
            }
        });

    }

    protected static void bindText(FieldView textField, final FormField field) {
        // A null label, or one without graphic characters, leaves the inflated label untouched.
        if (field.getLabel() != null && TextUtils.isGraphic(field.getLabel())) {
            textField.setLabelText(field.getLabel());
        }
    }

    protected void configureInput(TextInputFieldView textField) {

        textField.getInputLayout().setPasswordVisibilityToggleEnabled(false);

        JsonObject content = getFieldDefinition().getContent();
        // The content object must exist; a "keyboard_type" present is read as a string and looked
        // up in the map.
        if (content.has("keyboard_type")) {
            String value = content.get("keyboard_type").getAsString();
            Integer inputType = keyboardTypes.get(value);
            if (inputType != null) {
                textField.setValueInputType(inputType);
            } else {
                textField.setValueInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_CLASS_TEXT);
            }
        } else {
            textField.setValueInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_CLASS_TEXT);
        }

        // This field receives the keyboard's Next and Done actions.
        textField.setValueEditorActionListener(this);

        // 3 lines of text, don't allow scrolling of input, wrap longer text.
        // applies to fields with type text
        textField.getValue().setHorizontallyScrolling(false);
        // At most three wrapped lines instead of one horizontally scrolling line.
        textField.getValue().setMaxLines(3);
    }

    @Override
    protected final void setEnabledState(final boolean enabled) {
        super.setEnabledState(enabled);

        // The holder or its input can be missing when the enabled state changes before
        // createHolder, so both are checked.
        if (getHolder() != null && getHolder().getValue() != null) {
            getHolder().getValue().setEnabled(enabled);
        }
    }

    @Override
    public final void onValueChanged(String editedValue) {
        // The edited value goes to updateHolder in mode 2; a null editedValue throws here.
        updateHolder(getHolder(), editedValue.toString(), 2);

        // The stored value is taken from the widget's trimmed text, not from editedValue.
        setStoredValue(getHolder().getValue().getText().toString().trim());
    }

    @Override
    public void bindHolder(FieldView holder) {
        // behaviur in case of gui-interaction
        holder.getValue().requestFocus();
        // automatically open the keyboard
        ((InputMethodManager) getView().getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(holder.getValue(), InputMethodManager.SHOW_IMPLICIT);
    }

    @Override
    public void addToJson(JsonObject obj, boolean replaceOptional, boolean empty) {
        addStringField(obj, getValue());
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        LogCat.d("ViewTypeText", "onEditorAction actionId=" + actionId + " KeyEvent=" + event);

        if (actionId == EditorInfo.IME_ACTION_NEXT) {
            LogCat.v("ViewTypeText", "onEditorAction NEXT");
            // Next stores the widget text as is, without trimming, before moving focus to the next
            // field.
            setValue(v.getText().toString());

            focusNext();

            // True tells the editor the action was handled.
            return true;

        } else if (actionId == EditorInfo.IME_ACTION_DONE) {
            // Done toggles the soft keyboard and consumes the action without storing the text.
            LogCat.v("ViewTypeText", "onEditorAction DONE");

            ((InputMethodManager) getView().getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

            return true;
        }

        // Any other action returns false so the default handling runs.
        return false;
    }


    @Override
    public final void onSaveState(Bundle out) {
        super.onSaveState(out);
        // A null value is not saved, so onRestoreState finds no key and keeps the current state.
        if (getValue() != null) {
            out.putString(buildKey(TextInputField.class, "TEXT_VALUE"), getValue());
        }
    }

    @Override
    public final void onRestoreState(Bundle in) {
        super.onRestoreState(in);

        String value = in.getString(buildKey(TextInputField.class, "TEXT_VALUE"));
        // getString returns null when the key is absent, so nothing is restored.
        if (value != null) {
            // Both the stored value and, through mode 1, the widget are updated.
            setStoredValue(value);

            // Restore GUI state
            updateHolder(getHolder(), value, 1);
        }
    }
}
