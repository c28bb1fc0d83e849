/*
 * Offers every whole number from the field content's min to max, inclusive, as a single choice,
 * and when the field is required it preselects the first choice, which is built from min.
 */
package de.rendavia.mticket.view.field;

import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.List;

import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.fields.choice.Choice;

/**
 * Used to display a range from one int to another int
 *
 */
public final class RangeChoiceViewType
    extends SingleChoiceViewType {

    public RangeChoiceViewType(LayoutFieldView view) {
        super(view);
    }

    @Override
    protected final String getDefaultValue() {
        // A required field with at least one choice defaults to the first choice's composite key;
        // otherwise the superclass default applies.
        if (getFieldView().isRequired() && getChoices().size() > 0) {
            return getChoices().get(0).getCompositeKey();
        } else {
            return super.getDefaultValue();
        }
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int button) {
        super.onClick(dialogInterface, button);
    }

    @Override
    protected final List<Choice> loadChoices() {
        int from = getFieldDefinition().getContent().get("min").getAsInt();
        int to = getFieldDefinition().getContent().get("max").getAsInt();

        // The capacity equals the count of numbers in the range; for example, min 2 and max 5 give
        // capacity 4 and the choices 2, 3, 4 and 5, in ascending order.
        List<Choice> list = new ArrayList<>(to - from +1);
        while (from <= to) {
            String s = String.valueOf(from);
            list.add(new Choice(s));
            from++;
        }

        return list;
    }
}
