package de.rendavia.mticket.model.customer;

import de.rendavia.mticket.model.ParameterMap;

/**
 * The signed-in customer's data as the backend sends it, field name to value.
 */
public class CustomerData extends ParameterMap {
}
