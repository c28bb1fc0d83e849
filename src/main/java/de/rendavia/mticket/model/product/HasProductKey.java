/*
 * Lets any type expose the ProductKey it is identified by.
 */
package de.rendavia.mticket.model.product;

public interface HasProductKey {
    ProductKey getProductKey();
}
