/*
 * Carries an error reply's message, validation errors and layout blocks; the getters return the
 * stored fields unchanged, so either may be null when the reply lacks that part.
 */
package de.rendavia.mticket.model.auth;

import de.rendavia.mticket.model.JsonModel;
import de.rendavia.mticket.model.error.ValidationError;
import de.rendavia.mticket.model.product.LayoutForm;

import java.util.List;

/**
 * Error response with a message, validation errors and layout blocks.
 */
public class ErrorResponse extends JsonModel {

    private String message;

    private List<ValidationError> errors;

    private List<LayoutForm> layout_blocks;

    public final String getMessage() {
        return this.message;
    }

    public final List<LayoutForm> getLayoutBlocks() {
        return this.layout_blocks;
    }
}
