package de.rendavia.mticket.model.initparams;

/**
 * Init parameters whose nested parameters configure a Google Pay payment.
 */
public class WalletInitParameters extends BaseInitParameters {

    /**
     * Parameters for paying with Google Pay.
     */
    private InitParametersGooglePay parameters;

}
