package de.rendavia.mticket.view.validator;

import de.rendavia.mticket.view.field.ViewType;

/**
 * The validator object define the requirements and the error messages of a
 * field value. They also describe a specific field dependency, for example a
 * "field required" value requires a second field to be filled too.
 */
public abstract class Validator {

    /** The field name. */
    private final String fieldName;

    /** The field. */
    private final ViewType formField;

    /** The error message. */
    private String errorMessage;

    /** The failed flag. */
    private boolean failed = false;

    /**
     * Instantiates a new validator.
     * 
     * @param fieldName the field name
     * @param formField the form field
     * @param errorMessage the error message
     */
    public Validator(String fieldName, ViewType formField, String errorMessage) {
        this.fieldName = fieldName;
        this.formField = formField;
        this.errorMessage = errorMessage;
    }

    /**
     * Instantiates a new validator.
     * 
     * @param field the field
     * @param error the error message
     */
    public Validator(ViewType field, String error) {
        // This form leaves the field name null.
        this(null, field, error);
    }

    /**
     * Gets the form field.
     * 
     * @return the formField
     */
    public final ViewType getFormField() {
        return formField;
    }

    /**
     * Validate the corresponding object.
     * 
     * @param field the base field
     * @return true, if the value is valid.
     */
    public final boolean validate(ViewType field, boolean dummyMode) {
        // The flag is cleared first, so isFailed reports only the most recent validate call.
        failed = false;

        // Subclasses put their rules in check; validate only records the result.
        if (!check(field, dummyMode)) {
            failed = true;
            return false;
        }

        return true;
    }

    /**
     * Checks the validity of the field.
     * 
     * @param field the field
     * @return true, if the value is valid
     */
    public abstract boolean check(ViewType field, boolean dummyMode);

    /**
     * Gets the error message.
     * 
     * @return the error message
     */
    public final String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Sets the error message.
     * 
     * @param errorMessage the errorMessage to set
     */
    public final void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    /**
     * Checks if the last validation has failed.
     * 
     * @return true, if is failed
     */
    public final boolean isFailed() {
        return failed;
    }

    /**
     * Resets the failed flag of this validator.
     */
    public final void reset() {
        failed = false;
    }

}
