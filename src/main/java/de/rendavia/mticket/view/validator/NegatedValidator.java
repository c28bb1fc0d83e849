package de.rendavia.mticket.view.validator;

import de.rendavia.mticket.view.field.ViewType;

/**
 * Passes only if the field is not empty.
 *
 */
public class NegatedValidator extends Validator {

    /**
     * Creates a new validator.
     * @param field the field
     * @param errorMessage the error message to show in case of failed validation
     */
    public NegatedValidator(ViewType field, String errorMessage) {
        super(field, errorMessage);
    }

    @Override
    public final boolean check(ViewType field, boolean dummyMode) {
        // Emptiness follows the field's isEmpty, read in the same dummy mode.
        return
                !field.isEmpty(dummyMode);
    }

}
