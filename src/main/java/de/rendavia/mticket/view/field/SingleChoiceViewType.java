/*
 * Dialog-based single-choice field. Its choices are parsed lazily from the model content's choices
 * array and listed in the dialog by their display values. Picking a plain choice selects it at
 * once. Picking a choice that has a secondary field opens a second dialog, and the choice is
 * selected only when the typed text passes a length check and a pattern check. The selection is
 * held as a Choice and exchanged as a composite key string, which parseChoiceKey splits as
 * key|selectedValue. The selected key is also saved to and restored from the state Bundle.
 */
package de.rendavia.mticket.view.field;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.rendavia.gson.JsonElement;
import de.rendavia.gson.JsonObject;
import de.rendavia.gson.JsonParseException;
import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.util.GraphicChecker;
import de.rendavia.mticket.util.PhpPatternCompiler;
import de.rendavia.mticket.util.ViewUtils;
import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.fields.choice.Choice;
import de.rendavia.mticket.view.e.FieldView;
import de.rendavia.mticket.view.validator.NegatedValidator;
import de.rendavia.mticket.view.validator.Validator;
import de.tickeos.mobile.android.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SingleChoiceViewType extends DialogViewType {

    /**
     * Suffix of the Bundle key that holds the selected choice's key; changing it loses state saved
     * under the old key.
     */
    private static final String choiceKeyTag = SingleChoiceViewType.class.getName() + ".TAG_CHOCIE_KEY";

    /**
     * Null until the first getChoices call; loadChoices assigns it.
     */
    private List<Choice> choices;
    /**
     * Null means no selection: getValue and getRequestValue return null, and addToJson and
     * addToRequest add nothing.
     */
    private Choice selectedChoice;

    /**
     * Set on each showChoiceDialog call and read by its positive-button listener.
     */
    private ViewGroup dialogLayout;
    private EditText inputField;
    private TextView errorView;

    public SingleChoiceViewType(LayoutFieldView view) {
        super(view);

        int i = getValidators().indexOf(NegatedValidator.class);
        if (i >= 0) {
            Validator nv = (NegatedValidator) getValidators().get(i);
            // An unprintable error message on the negated validator is replaced by the generic
            // required-field text.
            if (!GraphicChecker.isPrintable(nv.getErrorMessage())) {
                nv.setErrorMessage(this.getContext().getString(R.string.field_required));
            }
        }
    }

    public List<Choice> getChoices() {
        if (choices == null) {
            choices = loadChoices();
        }
        return choices;
    }

    protected List<Choice> loadChoices() {
        List<Choice> choices = new ArrayList<>();
        JsonElement jsonChoices = getFieldView().getModel().getContent().get("choices");
        // Missing, empty or non-array content yields an empty list.
        if (!GsonHolder.isJsonEmpty(jsonChoices) && jsonChoices.isJsonArray()) {

            for (JsonElement element : jsonChoices.getAsJsonArray()) {
                // A malformed entry is logged and skipped while the rest are kept; for example, an
                // entry without key throws "missing key" and is dropped.
                try {
                    JsonObject choiceObject = element.getAsJsonObject();
                    JsonElement jsonKey = choiceObject.get("key");
                    if (GsonHolder.isJsonEmpty(jsonKey)) {
                        throw new JsonParseException("missing key");
                    }
                    String key = jsonKey.getAsString();

                    JsonElement jsonValue = choiceObject.get("value");
                    if (GsonHolder.isJsonEmpty(jsonValue)) {
                        throw new JsonParseException("missing value");
                    }
                    String value = jsonValue.getAsString();

                    JsonElement jsonLength = choiceObject.get("field2_length");
                    // An absent field2_length gives 0, which showChoiceDialog treats as no length
                    // limit.
                    int length = GsonHolder.isJsonEmpty(jsonLength) ? 0 : jsonLength.getAsInt();

                    JsonElement jsonLabel = choiceObject.get("field2_label");
                    String label = GsonHolder.isJsonEmpty(jsonLabel) ? null : jsonLabel.getAsString();

                    JsonElement jsonHint = choiceObject.get("field2_hint");
                    String hint = GsonHolder.isJsonEmpty(jsonHint) ? null : jsonHint.getAsString();

                    JsonElement jsonPattern = choiceObject.get("field2_pattern");
                    String pattern = GsonHolder.isJsonEmpty(jsonPattern) ? null : jsonPattern.getAsString();

                    JsonElement jsonSemesterTypeId = choiceObject.get("semester_type_id");
                    // An absent semester_type_id gives 0, meaning no semester type.
                    int semesterTypeId = GsonHolder.isJsonEmpty(jsonSemesterTypeId) ? 0 : jsonSemesterTypeId.getAsInt();

                    Choice.Field field = new Choice.Field(length, label, hint, pattern);
                    choices.add(new Choice(key, value, field, semesterTypeId));
                } catch (JsonParseException | IllegalStateException | NumberFormatException ex) {
                    LogCat.stackTrace("ViewTypeDialogSingleChoice", "createChoices", ex);
                }
            }
        }

        // The result is stored as well as returned, so getChoices will not reload it.
        return this.choices = choices;
    }

    /**
     * Drops the built dialog, so its item list is made again from {@link #getChoices()} the next
     * time it is shown, after a filter on the choices changed.
     */
    protected final void reloadChoices() {
        resetDialog();
    }

    public final Choice getSelectedChoice() {
        return selectedChoice;
    }

    @Override
    protected final void updateHolder(FieldView holder, String text, int pos) {
        Choice selection = findChoice(text);
        // Only at pos 1 is a matching key replaced by the choice's display value; for example, key
        // "A" with value "Alpha" shows "Alpha".
        super.updateHolder(holder, (selection != null && pos == 1) ? selection.getValue() : text, pos);
    }

    public final Choice findChoice(String key) {
        if (key == null) return null;
        // Compares bare keys only, so callers strip the "|value" part with parseChoiceKey first.
        if (selectedChoice != null && selectedChoice.getKey().equals(key)) {
            return selectedChoice;
        }
        for (Choice choice : getChoices()) {
            if (choice.getKey().equals(key)) {
                return choice;
            }
        }
        return null;
    }

    @Override
    public void addToJson(JsonObject json, boolean includeServer, boolean forSave) {
        Choice choice = this.selectedChoice;
        if (choice != null) {
            // The composite key is written, so it carries any secondary value.
            addStringField(json, choice.getCompositeKey());
        }
    }


    @Override
    public void onClick(DialogInterface d, int value) {
        switch (value) {
            // The delete button clears the selection.
            case AlertDialog.BUTTON_NEGATIVE:
                setChoice(null);
                d.dismiss();
                break;
            // Cancel changes nothing; the AlertDialog dismisses itself.
            case AlertDialog.BUTTON_NEUTRAL:
                break;

            default:
                // value is the item index, which matches the index into getChoices because
                // buildDialog builds the items in the same order.
                if (value >= 0 && value < getChoices().size()) {
                    clearValidation();
                    Choice choice = getChoices().get(value);
                    // A choice with a secondary field is selected only after its input dialog
                    // accepts the text.
                    if (choice != null && choice.hasField()) {
                        showChoiceDialog(choice);
                        break;
                    } else if (choice != selectedChoice) {
                        setChoice(choice);
                    }
                }
                break;
        }
    }

    protected final void showChoiceDialog(final Choice choice) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(choice.getField().getLabel());

        dialogLayout = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.field2_dialog, getFieldView(), false);
        String hint = choice.getField().getHint();
        if (hint != null && hint.length() > 0) {
            TextView hintText = (TextView) dialogLayout.findViewById(R.id.field2_hint);
            hintText.setText(choice.getField().getHint());
            hintText.setVisibility(View.VISIBLE);
        }

        inputField = (EditText) dialogLayout.findViewById(R.id.field2_input);
        // Prefilled with the secondary value entered earlier for this choice.
        inputField.setText(choice.getSelectedValue());
        errorView = (TextView) dialogLayout.findViewById(R.id.field2_error);

        builder.setView(dialogLayout);

        DialogInterface.OnClickListener setClickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                String value = inputField.getText().toString();
                // A length of 0 means unlimited; for example, with length 10, an input of 11
                // characters shows the too-long error.
                if (choice.getField().getLength() != 0 && value.length() > choice.getField().getLength()) {
                    errorView.setText(R.string.field2_too_long);

                } else if (choice.getField().getPattern() != null && choice.getField().getPattern().length() > 0 &&
                        !PhpPatternCompiler.compilePhpPattern(choice.getField().getPattern()).matcher(value).matches()) {
                    // The pattern is compiled on every press and must match the whole input,
                    // because matches() is used.
                    errorView.setText(R.string.field2_no_regex_match);

                } else {
                    // The value is stored on the choice first, so the composite key passed by
                    // setChoice includes it.
                    choice.setSelectedValue(value);
                    setChoice(choice);
                    dialog.dismiss();
                }
            }
        };
        builder.setPositiveButton(R.string.dialog_set, setClickListener);

        DialogInterface.OnClickListener cancelClickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        };
        builder.setNegativeButton(R.string.dialog_cancel, cancelClickListener);

        AlertDialog dialog = builder.create();
        dialog.show();

        ViewUtils.moveCursorToEnd(inputField);

        // keeps the dialog open while the input is invalid
        ButtonClickListener listener = new ButtonClickListener(dialog, setClickListener, AlertDialog.BUTTON_POSITIVE);
        // AlertDialog.getButton returns null before show(), so this must follow dialog.show().
        Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        button.setOnClickListener(listener);
    }

    @Override
    public final AlertDialog.Builder buildDialog(AlertDialog.Builder builder) {
        // Required fields get no delete or cancel button, so a selection cannot be cleared there.
        if (!getFieldView().isRequired()) {
            builder.setNegativeButton(getResources().getString(R.string.dialog_delete), this);
            builder.setNeutralButton(getResources().getString(R.string.dialog_cancel), this);
        }

        List<Choice> choices = getChoices();
        String[] items = new String[choices.size()];
        for (int i = 0; i < items.length; i++) {
            items[i] = choices.get(i).getValue();
        }
        builder.setItems(items, this);
        return builder;
    }

    @Override
    public final void applyValue(String keyString) {
        super.applyValue(keyString);
        // A null key clears the selection.
        if (keyString == null) {
            selectedChoice = null;
            return;
        }

        final Choice key = parseChoiceKey(keyString);
        Choice choice = findChoice(key.getKey());
        if (choice != null) {
            // Copies the part after '|' onto the found choice; it is null when the string has no
            // '|'.
            choice.setSelectedValue(key.getSelectedValue());
        } else if (!keyString.contains("|")) {
            choice = (keyString == null || (selectedChoice != null && selectedChoice.getValue().equals(keyString))) ? selectedChoice : null;
            if (choice == null && keyString != null) {
                for (Choice c : getChoices()) {
                    if (c.getValue().equals(keyString)) {
                        choice = c;
                        break;
                    }
                }
            }
        }
        // An unresolved string is logged, and the selection ends up null.
        if (choice == null) {
            LogCat.w("ViewTypeDialogSingleChoice", "setChoiceByKeyString: No choice found! choice=" + choice + " keyString=" + keyString);
        }
        selectedChoice = choice;
    }

    public void setChoice(Choice choice) {
        if (choice == null) {
            super.applyValue(null);
        } else {
            super.setValue(choice.getCompositeKey());
        }

        // Assigned after the super call, so the selection is exactly the given choice.
        selectedChoice = choice;
    }

    @Override
    public void setValue(final String key) {
        // key must be non-null, because parseChoiceKey calls indexOf on it; a key matching no
        // choice leaves the field unchanged.
        Choice choice = parseChoiceKey(key);
        choice = findChoice(choice.getKey());
        if (choice != null) {
            applyValue(key);
        }
    }

    // splits "key|selectedValue" into a choice holding both parts
    private static Choice parseChoiceKey(final String key) {
        String choiceKey = key;
        String value = null;
        // Only the first '|' splits the string: "a|b|c" gives key "a" and value "b|c".
        int index = key.indexOf("|");
        if (index >= 0) {
            choiceKey = key.substring(0, index);
            value = key.substring(index + 1);
        }

        Choice choice = new Choice(choiceKey, null);
        choice.setSelectedValue(value);
        return choice;
    }

    @Override
    public void addToRequest(Map<String, String> request, boolean forSave) {
        // When saving, the value is added only if the field is saved to favourites.
        if (null != selectedChoice && (!forSave || isSavedToFavourites())) {
            request.put(getRequestKey(), getRequestValue());
        }
    }

    @Override
    protected final String getRequestValue() {
        Choice choice = this.selectedChoice;
        // The request carries the display value, while getValue returns the composite key.
        return choice != null ? choice.getDisplayValue() : null;
    }

    @Override
    public final String getValue() {
        Choice choice = this.selectedChoice;
        return choice != null ? choice.getCompositeKey() : null;
    }

    @Override
    public final String getDialogValue() {
        return getValue();
    }

    @Override
    public final void onSaveState(Bundle outState) {
        super.onSaveState(outState);
        if (this.selectedChoice != null) {
            // Only the bare key is saved; the secondary value is not part of it.
            final String key = this.selectedChoice.getKey();
            outState.putString(buildKey(SingleChoiceViewType.class, choiceKeyTag), key);
        }
    }

    @Override
    public final void onRestoreState(Bundle savedInstanceState) {
        super.onRestoreState(savedInstanceState);

        String choiceKey = savedInstanceState.getString(buildKey(SingleChoiceViewType.class, choiceKeyTag));
        if (choiceKey != null) {
            Choice selection = findChoice(choiceKey);
            if (selection != null) {
                this.selectedChoice = selection;
                FieldView holder = getHolder();
                // pos 1 makes updateHolder show the choice's display value.
                updateHolder(holder, selection.getValue(), 1);
            }
        }
    }

}
