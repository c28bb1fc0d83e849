package de.rendavia.mticket.model.auth;

import de.rendavia.mticket.model.JsonModel;

/**
 * Basic request model for client authentication.
 * 
 */
public final class ClientRequest extends JsonModel {

    /** the client id granted to the application. */
    @SuppressWarnings("unused")
    private String client_id;

    /** the confirmation code. */
    @SuppressWarnings("unused")
    private String code;

    /**
     * Construct using a registered <code>client_id</code>.
     *
     * @param clientId
     *            the client id to use.
     */
    public ClientRequest(final String clientId) {
        // The code field is never set here and stays null in this request.
        this.client_id = clientId;
    }
}
