package de.rendavia.mticket.view.validator;

import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.field.ViewType;

/**
 * Compares two values of the same layout block.
 */
public final class FieldEqualsValidator extends Validator {

    /** The key of the second field. */
    private final String otherKey;

    /**
     * Instantiates a new "equals" validator.
     * 
     * @param field the first field
     * @param errorMessage the error message
     * @param otherKey the key of the second field
     */
    public FieldEqualsValidator(ViewType field, String errorMessage, String otherKey) {
        super(field, errorMessage);
        this.otherKey = otherKey;
    }

    @Override
    public final boolean check(ViewType field, boolean dummyMode) {
        // Get the second form field
        LayoutFieldView otherFieldView = field.getFieldView().getBlock().findField(otherKey);

        // A missing second field makes the check fail, not pass.
        if (otherFieldView != null) {
            // Null counts as the empty string on both sides, so an unset field equals a field that
            // holds "".
            String value1 = field.getCurrentValue(dummyMode);
            if (value1 == null) {
                value1 = "";
            }

            // The other field is always read with dummy mode off, whatever mode this check runs
            // in.
            String value2 = otherFieldView.getViewType().getCurrentValue(false);
            if (value2 == null) {
                value2 = "";
            }

            return value1.equals(value2);
        }

        return false;
    }

}
