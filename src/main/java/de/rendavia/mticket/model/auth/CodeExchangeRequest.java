package de.rendavia.mticket.model.auth;

import de.rendavia.mticket.model.JsonModel;

/**
 * Basic request model for exchanging a code.
 * 
 */
public final class CodeExchangeRequest extends JsonModel {

    /** the id sent along with the code. */
    @SuppressWarnings("unused")
    private String id;

    /** the confirmation code. */
    @SuppressWarnings("unused")
    private String code;

    /**
     * Construct using an <code>id</code> and a <code>code</code>.
     *
     * @param id
     *            the id to use.
     * @param code
     *            the confirmation code.
     */
    public CodeExchangeRequest(final String id, final String code) {
        // Both values are stored as given; null is not rejected.
        this.id = id;
        this.code = code;
    }
}
