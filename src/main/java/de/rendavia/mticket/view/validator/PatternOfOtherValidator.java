package de.rendavia.mticket.view.validator;

import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.field.ViewType;

import java.util.regex.Pattern;

//Check if the current field should also be filled, depending on the fact if the current value of the other field against a regexp
public final class PatternOfOtherValidator extends Validator {

    Pattern pattern;

    /** The key to the field */
    private final String otherKey;

    public PatternOfOtherValidator(ViewType field, String errorMessage, Pattern pattern, String otherKey) {
        super(field, errorMessage);
        this.pattern = pattern;
        this.otherKey = otherKey;
    }

    @Override
    public final boolean check(ViewType field, boolean dummyMode) {

        //the first check is ok, no need for any more validations
        if(field.getCurrentValue(dummyMode) != null) {
            return true;
        }

        // A missing other field fails the check.
        LayoutFieldView otherFieldView = field.getFieldView().getBlock().findField(otherKey);
        if (otherFieldView != null) {
            // Null counts as empty text. find() matches a part of the text, so a pattern that can
            // match empty text will always require this field.
            String otherVal = otherFieldView.getViewType().getCurrentValue(dummyMode);
            if (otherVal == null) {
                otherVal = "";
            }

            //the required field should be filled on all cases except that the other one is not ok with the pattern provided
            if (!pattern.matcher(otherVal).find()) {
                return true;
            }
        }

        return false;
    }
}
