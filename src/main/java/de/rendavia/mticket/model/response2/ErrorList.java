package de.rendavia.mticket.model.response2;

import de.rendavia.mticket.model.error.ValidationError;

import java.util.List;

/**
 * Holder for a list of errors.
 */
public class ErrorList
{
    /**
     * List of errors.
     */
    private List<ValidationError> errors;

    /**
     * Returns a List of errors.
     *
     * @return List of errors
     */
    public final List<ValidationError> getErrors()
    {
        return errors;
    }

    public final boolean hasErrors()
    {
        // Both a null list and an empty list count as having no errors.
        return errors != null && errors.size() > 0;
    }

}
