package de.rendavia.mticket.view.validator;

import de.rendavia.mticket.view.field.ViewType;

/**
 * A numeric minimum value validator.
 */
public final class MinValueValidator extends Validator {

    /** The minimum value. */
    private final int minValue;

    /**
     * Instantiates a new minimum value validator.
     * 
     * @param field the field
     * @param error the error message
     * @param minValue the minimum value
     */
    public MinValueValidator(ViewType field, String error, int minValue) {
        super(field, error);
        this.minValue = minValue;
    }

    @Override
    public final boolean check(ViewType field, boolean dummyMode) {
        String value = field.getCurrentValue(dummyMode);
        // An unset value passes, but non-numeric text and numbers beyond int range fail.
        if (value == null) {
            return true;
        }

        try {
            int valueInt = Integer.valueOf(value);
            // The bound is inclusive: a value equal to minValue passes.
            return valueInt >= minValue;

        } catch (NumberFormatException e) {
            // not a number
        }

        return false;
    }

}
