package de.rendavia.mticket;

/**
 * Product data naming the product by one identifier.
 */
public interface TICKeosMobileShopSimpleProductData extends TICKeosMobileShopBaseProductData {
    /**
     * Stands in for the five identifiers of TICKeosMobileShopProductData.
     */
    String getTMSIdentifier();
}
