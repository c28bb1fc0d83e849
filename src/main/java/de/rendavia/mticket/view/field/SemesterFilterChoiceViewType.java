/*
 * Single-choice field that both publishes and consumes a semester type id. When a choice is
 * selected and the field type is FieldTypeStandard, it sends that choice's semester type id to
 * each registered ValueListener. A value received through onValue becomes a filter, and getChoices
 * then keeps only choices with that id. Listeners register through accept, and the ids come from
 * loadChoices.
 */
package de.rendavia.mticket.view.field;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

import de.rendavia.mticket.model.messages.Callbacks.CredentialsFilter;
import de.rendavia.mticket.model.messages.Callbacks.ValueListener;
import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.fields.choice.Choice;
import de.rendavia.mticket.view.fieldtype.FieldTypeStandard;

public final class SemesterFilterChoiceViewType extends SingleChoiceViewType implements ValueListener, CredentialsFilter {

    /**
     * Maps choice key to semester type id; choices with id 0 are not stored.
     */
    private final HashMap<String, Integer> semesterTypeIds = new HashMap<>();

    /**
     * A value of 0 or below means no filtering, because getChoices filters only when this is above
     * 0.
     */
    private int semesterTypeFilter = 0;
    /**
     * Adding a listener that is already present returns false, and notification iterates over a
     * snapshot of the set.
     */
    private CopyOnWriteArraySet<ValueListener> valueListeners = new CopyOnWriteArraySet<>();

    public SemesterFilterChoiceViewType(LayoutFieldView view) {
        super(view);
    }

    @Override
    public final void setChoice(Choice choice) {
        super.setChoice(choice);
        // Clearing the selection notifies no one, so listeners keep their previous filter.
        if (choice != null) {
            notifyListeners();
        }
    }

    @Override
    public final void setValue(String keyString) {
        super.setValue(keyString);
        // Listeners are notified only when the key resolved to a choice.
        if (getSelectedChoice() != null) {
            notifyListeners();
        }
    }

    private void notifyListeners() {
        if (this.getFieldView().getFieldType() instanceof FieldTypeStandard) {
            int semesterTypeId = getSemesterTypeIdFor(getSelectedChoice().getCompositeKey());
            for (ValueListener l : valueListeners) {
                l.onValue(semesterTypeId);
            }
        }
    }

    @Override
    protected final List<Choice> loadChoices() {
        List<Choice> choices = super.loadChoices();
        for (Choice c : choices) {
            if (c.getSemesterTypeId() != 0) {
                semesterTypeIds.put(c.getKey(), c.getSemesterTypeId());
            }
        }
        return choices;
    }

    private int getSemesterTypeIdFor(String choiceKey) {
        Integer semesterTypeId = semesterTypeIds.get(choiceKey);
        // An unknown key yields 0. When that reaches a listener of this type, its filter is
        // cleared.
        return (null == semesterTypeId ? 0 : semesterTypeId);
    }

    @Override
    public final List<Choice> getChoices() {
        List<Choice> choices = super.getChoices();
        // Example: filter 2 keeps only choices whose semesterTypeId is 2, preserving their order.
        if (semesterTypeFilter > 0) {
            List<Choice> filtered = new ArrayList<>(choices.size());
            for (Choice c : choices) {
                if (c.getSemesterTypeId() == semesterTypeFilter) {
                    filtered.add(c);
                }
            }
            choices = filtered;
        }
        return choices;
    }

    @Override
    public final void onValue(int value) {
        // An unchanged value skips reloadChoices, so repeated notifications do not rebuild the
        // dialog.
        if (value != semesterTypeFilter) {
            semesterTypeFilter = value;
            reloadChoices();
        }
    }

    @Override
    public final boolean accept(ValueListener valueListener) {
        // Rejecting itself stops the field from filtering its own choices by its own selection.
        if (valueListener != null && !valueListener.equals(this)) {
            return valueListeners.add(valueListener);
        }
        return false;
    }

}
