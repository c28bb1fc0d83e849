package de.rendavia.mticket.view.validator;

import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.view.field.ViewType;

/**
 * The minimum length validator checks if a field value is not shorter than the
 * given minimum.
 */
public final class MinLengthValidator extends Validator {

    /** The min length. */
    private final int minLength;

    /**
     * Instantiates a new min length validator.
     * 
     * @param field the field
     * @param error the error message
     * @param minLength the min length
     */
    public MinLengthValidator(ViewType field, String error, int minLength) {
        super(field, error);
        this.minLength = minLength;
    }

    @Override
    public final boolean check(ViewType field, boolean dummyMode) {
        // A negative minimum is logged and ignored, so every value passes. Zero is allowed and
        // accepts everything.
        if (minLength < 0) {
            LogCat.e("MinLengthValidator", "MinLengthValidator has a invalid min length \"" + minLength + "\". The value should be 0 or greater.");
            return true;
        }
        String value = field.getCurrentValue(dummyMode);

        // An empty or null value passes, so this limit does not make a field required.
        return value == null || value.length() == 0 || minLength <= value.length();
    }

}
