package de.rendavia.mticket.view.validator;

import de.rendavia.mticket.view.field.ViewType;

/**
 * A numeric maximum value validator.
 */
public final class MaxValueValidator extends Validator {

    /** The maximum value. */
    private final int maxValue;

    /**
     * Instantiates a new maximum value validator.
     * 
     * @param field the field
     * @param error the error message
     * @param maxValue the maximum value
     */
    public MaxValueValidator(ViewType field, String error, int maxValue) {
        super(field, error);
        this.maxValue = maxValue;
    }

    @Override
    public final boolean check(ViewType field, boolean dummyMode) {
        String value = field.getCurrentValue(dummyMode);
        // An unset value passes, but any text that does not parse as a decimal int fails,
        // including blanks and out-of-range numbers.
        if (value == null) {
            return true;
        }

        try {
            int valueInt = Integer.valueOf(value);
            // The bound is inclusive: a value equal to maxValue passes.
            return valueInt <= maxValue;

        } catch (NumberFormatException e) {
            // not a number
        }

        return false;
    }

}
