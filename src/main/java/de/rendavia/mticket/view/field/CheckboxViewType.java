/*
 * Form field shown as a checkbox whose stored value is the string "true" or "false". createHolder
 * runs inside the ViewType constructor: it builds the checkbox and applies the initial state from
 * the field's "checked" content. A click passes the negated displayed state through setValue, so
 * validation runs before updateHolder (state 1) ticks or unticks the box, and errors arrive as
 * state 2. The box's state is sent as a JSON boolean and kept in a Bundle when state is saved.
 */
package de.rendavia.mticket.view.field;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import de.rendavia.callback.Constants.Keys;
import de.rendavia.gson.JsonElement;
import de.rendavia.gson.JsonObject;
import de.rendavia.gson.JsonPrimitive;
import de.rendavia.mticket.model.product.FormField;
import de.rendavia.mticket.util.ViewUtils;
import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.e.CheckBoxFieldView;
import de.rendavia.mticket.view.e.FieldView;
import de.rendavia.mticket.view.validator.NegatedValidator;
import de.tickeos.mobile.android.R;

public class CheckboxViewType extends ViewType {
    /**
     * Only the tag part of the Bundle key; buildKey adds the class, product identifier, request
     * block and field name, so each checkbox gets its own entry.
     */
    private static final String checkedKey = Keys.class.getName() + ".IS_CHECKED";

    private CheckBoxFieldView checkBox;

    /**
     * @param fieldView the layout field view containing this field
     */
    public CheckboxViewType(LayoutFieldView fieldView) {
        super(fieldView);

        if (isRequired()) {
            // Ensure that we have a NegatedValidator added
            if (getValidators().indexOf(NegatedValidator.class) < 0) {
                // The validator gets a checkbox-specific message from the validator_checkbox
                // string.
                final String fieldSpecificLabel = getContext().getString(R.string.validator_checkbox);
                getValidators().add(new NegatedValidator(this, fieldSpecificLabel));
            }
        }
    }

    @Override
    protected CheckBoxFieldView createHolder(LayoutInflater inflater, FormField model) {
        LinearLayout container = (LinearLayout) inflater.inflate(R.layout.tickeos_layoutfield_checkbox,
                getFieldView(), false);
        this.checkBox = new CheckBoxFieldView(container, this);

        this.checkBox.setLabelText(model.getLabel());

        // Must follow the assignment of checkBox: setValue reaches updateHolder and
        // clearValidation, which both use checkBox while ViewType's own holder field is still
        // unset.
        applyCheckedState();
        return this.checkBox;
    }

    protected void applyCheckedState() {
        JsonObject json = getFieldDefinition().getContent();
        // Without a "checked" key the value stays null, since setDefaultValue applies nothing;
        // with {"checked": true} this calls setValue("true") and the box is ticked.
        if (json.has("checked")) {
            JsonElement valueElement = getFieldDefinition().getContent().get("checked");
            boolean checkedState = valueElement.getAsBoolean();
            setValue(String.valueOf(checkedState));
        }
    }

    public final CheckBoxFieldView getCheckBox() {
        return checkBox;
    }

    public final boolean isChecked() {
        return checkBox.isChecked();
    }

    @Override
    protected void bindHolder(FieldView holder) {
        clearValidation();
        // Toggle: a ticked box yields setValue("false"). If validation rejects the value,
        // setValueWithValidation returns early and the box keeps its state.
        setValue(String.valueOf(!checkBox.isChecked()));
    }

    @Override
    public final void clearValidation() {
        super.clearValidation();

        checkBox.setErrorVisibility(View.GONE);
        checkBox.setLabelColor(ViewUtils.getThemeColor(getContext(), android.R.attr.textColorPrimary));
    }

    @Override
    public final void setEnabledState(boolean enabled) {
        super.setEnabledState(enabled);
        // Needed because the ViewType constructor calls setEnabledState before createHolder has
        // assigned checkBox.
        if (checkBox != null) {
            checkBox.setEnabled(enabled);
        }
    }

    @Override
    protected final void updateHolder(FieldView holder, String error, int state) {
        // 1: value, 2: error
        if (state == 1 && error != null && error.length() > 0) {
            // For state 1 the error argument carries the value; a null or empty value leaves the
            // box as it is, and state 0 does nothing here.
            checkBox.setChecked(Boolean.parseBoolean(error));
        } else if (state == 2) {
            holder.setErrorVisibility(View.VISIBLE);
            holder.setErrorText(error);
        }
    }

    @Override
    public final boolean isEmpty(boolean usePendingValue) {
        if (usePendingValue) {
            return false;
        }

        String currentValue = getCurrentValue(usePendingValue);
        // An unticked box ("false" or null) counts as empty; while a pending value is being
        // validated the field is never reported empty.
        return !Boolean.parseBoolean(currentValue);
    }

    @Override
    public final void addToJson(final JsonObject json, boolean bMLS, boolean sendEmpty) {
        // Sends the displayed state, not the stored value, and ignores both flags.
        boolean checked = checkBox.isChecked();
        addField(json, new JsonPrimitive(checked));
    }

    @Override
    public final void onSaveState(Bundle out) {
        super.onSaveState(out);
        out.putBoolean(buildKey(CheckboxViewType.class, checkedKey), checkBox.isChecked());
    }

    @Override
    public final void onRestoreState(Bundle in) {
        super.onRestoreState(in);
        boolean checked = in.getBoolean(buildKey(CheckboxViewType.class, checkedKey));
        // The value is stored and the box updated directly, without validation or listener
        // notification; a missing key reads as false.
        setStoredValue(String.valueOf(checked));
        updateHolder(checkBox, String.valueOf(checked), 1);
    }

    @Override
    public final FieldView getHolder() {
        return checkBox;
    }

    @Override
    public final boolean isFocusable() {
        // False here makes the ViewType constructor mark the LayoutFieldView as not focusable.
        return false;
    }

    @Override
    public final void setDefaultValue() {
        // overridden so that no default value is applied
    }
}
