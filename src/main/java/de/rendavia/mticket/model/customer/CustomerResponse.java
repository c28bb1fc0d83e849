/*
 * Holds a server answer to a customer request: validation errors, address suggestions, credentials
 * and a message. Each has-method treats a null value and an empty value the same way, returning
 * false for either.
 */
package de.rendavia.mticket.model.customer;

import de.rendavia.mticket.model.error.ValidationError;

import java.util.List;

public class CustomerResponse {

    private List<ValidationError> errors;
    private AddressSuggestions suggestions;
    private String password;
    private String username;
    private String message;

    public final List<ValidationError> getErrors() {
        return errors;
    }

    public final AddressSuggestions getSuggestions() {
        return suggestions;
    }

    public final boolean hasSuggestions() {
        return suggestions != null && suggestions.getOptions() != null && suggestions.getOptions().size() > 0;
    }

    public final boolean hasErrors() {
        return errors != null && errors.size() > 0;
    }

    /**
     * True only when there is exactly one error, its code is "address_suggestion", and at least
     * one suggestion option exists. Two errors, or that code with no options, give false.
     */
    public final boolean hasAddressSuggestionError() {
        if (hasErrors() && errors.size() == 1) {
            ValidationError error = errors.get(0);
            if (error != null && "address_suggestion"
                    .equals(error.getErrorCode()) && hasSuggestions()) {
                return true;
            }
        }
        return false;
    }

    public final String getPassword() {
        return password;
    }

    public final String getUsername() {
        return username;
    }

    public final boolean hasMessage() {
        return message != null && message.length() > 0;
    }

    public final String getMessage() {
        return message;
    }
}
