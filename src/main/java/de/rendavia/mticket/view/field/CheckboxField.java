/*
 * Backs a form field with a labelled switch and keeps its value as the string "true" or "false".
 * The constructor adds a NegatedValidator to required fields. createHolder inflates the switch
 * layout and applies an optional "checked" default from the field content. Each bind sets the
 * value to the opposite of the switch's current state. updateHolder sets the switch in mode 1 and
 * shows error text in mode 2. The checked flag is saved to and restored from a Bundle, and
 * addToJson sends the switch's current state.
 */
package de.rendavia.mticket.view.field;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import de.rendavia.gson.JsonObject;
import de.rendavia.mticket.util.ViewUtils;
import de.rendavia.mticket.model.product.FormField;
import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.validator.NegatedValidator;
import de.rendavia.mticket.view.e.FieldView;
import de.rendavia.mticket.view.e.SwitchFieldView;
import de.tickeos.mobile.android.R;

/**
 * A ViewType to handle switch buttons. Includes a label and a {@link SwitchFieldView}.
 */
public class CheckboxField extends ViewType {

    /**
     * Key suffix for the checked flag in the saved Bundle; buildKey combines it with the class.
     */
    private static final String checkedStateKey = CheckboxField.class.getName() + ".TAG_IS_CHECKED";

    private LayoutFieldView context;

    /**
     * Null until createHolder runs, which is why setEnabledState checks it while the other methods
     * expect the holder to exist.
     */
    private SwitchFieldView checkbox;

    public CheckboxField(LayoutFieldView fieldView) {
        super(fieldView);
        this.context = fieldView;

        // Only required fields get the extra validator; its message comes from the
        // validator_checkbox string.
        if (isRequired() && getValidators().indexOf(NegatedValidator.class) < 0) {
            // Add a NegatedValidator as a default validator, if required
            String checkboxRequiredErrorMessage = getContext().getString(R.string.validator_checkbox);
            getValidators().add(new NegatedValidator(this, checkboxRequiredErrorMessage));
        }
    }

    @Override
    protected SwitchFieldView createHolder(LayoutInflater inflater, FormField field) {
        LinearLayout container = (LinearLayout) inflater.inflate(R.layout.tickeos_layoutfield_switch, getFieldView(), false);
        checkbox = new SwitchFieldView(container, this);
        checkbox.setLabelText(field.getLabel());

        // 'checked' is an optional parameter
        if (getFieldDefinition().getContent().has("checked")) {
            // The "checked" entry is read as a JSON boolean and stored through setValue as "true"
            // or "false".
            setValue(String.valueOf(getFieldDefinition().getContent().get("checked").getAsBoolean()));
        }
        return checkbox;
    }

    @Override
    public final void addToJson(JsonObject obj, boolean replaceOptional, boolean empty) {
        // Sends the switch's live checked state as a string, for example "true", rather than the
        // stored value.
        addStringField(obj, String.valueOf(checkbox.isChecked()));
    }


    @Override
    protected final void bindHolder(FieldView view) {
        clearValidation();
        // Binding acts as a toggle: a checked switch yields the value "false", and an unchecked
        // one yields "true". Old validation errors are cleared first.
        setValue(String.valueOf(!checkbox.isChecked()));
    }

    @Override
    public final void clearValidation() {
        super.clearValidation();
        // Hides the error text and resets the label to the theme's primary text color.
        checkbox.setErrorVisibility(View.GONE);
        checkbox.setLabelColor(ViewUtils.getThemeColor(getContext(), android.R.attr.textColorPrimary));
    }

    @Override
    public final void setDefaultValue() {
        //nothing to do
    }

    @Override
    public final void setEnabledState(boolean enabled) {
        super.setEnabledState(enabled);

        if (checkbox != null) {
            checkbox.setEnabled(enabled);
        }
    }

    @Override
    protected final void updateHolder(FieldView holder, String value, int mode) {
        // Mode 1 applies a value; a null or empty value leaves the switch unchanged. Mode 2 shows
        // the value as error text, and any other mode does nothing.
        if (mode == 1 && value != null && value.length() > 0) {
            checkbox.setChecked(Boolean.parseBoolean(value));
        } else if (mode == 2){
            holder.setErrorVisibility(View.VISIBLE);
            holder.setErrorText(value);
        }
    }

    /**
     * {@inheritDoc}
     * An unchecked checkbox counts as empty; a pending value never counts as empty.
     */
    @Override
    public final boolean isEmpty(boolean usePendingValue) {
        if (usePendingValue) {
            return false;
        }
        // Boolean.valueOf(null) is false, so a missing value counts as empty, just like "false".
        return !Boolean.valueOf(getCurrentValue(usePendingValue));
    }


    // Saving and Restoring Checkbox state
    @Override
    public final void onSaveState(Bundle out) {
        super.onSaveState(out);
        // Only the checked flag is added here; super saves the rest.
        out.putBoolean(buildKey(CheckboxField.class, checkedStateKey), checkbox.isChecked());
    }

    @Override
    public final void onRestoreState(Bundle in) {
        super.onRestoreState(in);
        // getBoolean returns false when the key is absent, so a Bundle without it restores an
        // unchecked switch.
        final boolean checked = in.getBoolean(buildKey(CheckboxField.class, checkedStateKey));
        setStoredValue(String.valueOf(checked));
        // Mode 1 pushes the restored state into the switch, which setStoredValue alone does not
        // do.
        updateHolder(checkbox, String.valueOf(checked), 1);
    }



    /**
     * {@inheritDoc}
     * Checkbox must not get focused and automatically open the keyboard.
     */
    @Override
    public final boolean isFocusable() {
        return false;
    }

    @Override
    public final FieldView getHolder() {
        return checkbox;
    }
}
