package de.rendavia.mticket.request.customer;

import de.rendavia.mticket.model.customer.CustomerData;
import de.rendavia.mticket.request.HttpResponseStatus;

/**
 * Answer to a customer data request; a user who is not logged in gets onError with 401.
 */
public interface CustomerDataRequestCallback {

    void onSuccess(CustomerData customerData);

    /**
     * A 401 here means no user is logged in.
     */
    void onError(HttpResponseStatus status);
}
