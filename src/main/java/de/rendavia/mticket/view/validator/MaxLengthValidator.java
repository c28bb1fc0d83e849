package de.rendavia.mticket.view.validator;

import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.view.field.ViewType;

/**
 * The maximum length validator checks if a field value is not longer than the
 * given maximum.
 */
public final class MaxLengthValidator extends Validator {

    /** The max length. */
    private final int maxLength;

    /**
     * Instantiates a new max length validator.
     * 
     * @param field the field
     * @param error the error message
     * @param maxLength the max length
     */
    public MaxLengthValidator(ViewType field, String error, int maxLength) {
        super(field, error);
        this.maxLength = maxLength;
    }

    @Override
    public final boolean check(ViewType field, boolean dummyMode) {
        // A limit of zero or less is logged and then ignored, so every value passes.
        if (maxLength <= 0) {
            LogCat.e("MaxLengthValidator", "MaxLengthValidator has a invalid max length \"" + maxLength + "\". The value should be 1 or greater");
            return true;
        }
        String value = field.getCurrentValue(dummyMode);

        // A null value passes; length counts UTF-16 chars.
        return value == null || value.length() <= maxLength;
    }

}
