package de.rendavia.mticket.model.initparams;

/**
 * Init parameters whose nested parameters describe an order.
 */
public class OrderInitParameters extends BaseInitParameters {

    /**
     * Parameters of an order.
     */
    private OrderParameters parameters;


}
