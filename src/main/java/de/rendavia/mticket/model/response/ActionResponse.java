/*
 * Holds the result of an action: an optional message, a next action, a username and a list of
 * validation errors, with checks for whether each is present. Unlike the payment models, it does
 * not implement Parcelable.
 */
package de.rendavia.mticket.model.response;

import android.text.TextUtils;

import de.rendavia.mticket.model.error.ValidationError;
import de.rendavia.mticket.model.product.category.domain.NextAction;

import java.util.ArrayList;
import java.util.List;

public class ActionResponse {
    private String message;
    private NextAction next_action;
    private String password;
    /**
     * Starts as an empty list, so a new instance reports no errors.
     */
    private List<ValidationError> errors = new ArrayList<ValidationError>();
    private String username;

    public final List<ValidationError> getErrors() {
        return this.errors;
    }

    public final String getMessage() {
        return this.message;
    }

    public final NextAction getNextAction() {
        return this.next_action;
    }

    public final String getUsername() {
        return this.username;
    }

    public final boolean hasErrors() {
        return this.errors != null && this.errors.size() > 0;
    }

    public final boolean hasMessage() {
        return this.message != null && TextUtils.isGraphic(this.message);
    }

    public final boolean hasUsername() {
        // Blank usernames count as absent, because isGraphic needs a printable non-space
        // character.
        return this.username != null && TextUtils.isGraphic(this.username);
    }
}
