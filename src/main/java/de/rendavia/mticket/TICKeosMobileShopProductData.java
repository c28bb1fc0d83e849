package de.rendavia.mticket;

/**
 * Product data naming the product by owner, product, tariff level, comfort level and customer type.
 */
public interface TICKeosMobileShopProductData extends TICKeosMobileShopBaseProductData {
    /**
     * Five identifiers name the product, unlike the simple variant's one.
     */
    String getTMSProductOwnerIdentifier();

    String getTMSProductIdentifier();

    String getTMSTariffLevelIdentifier();

    String getTMSComfortLevelIdentifier();

    String getTMSCustomerTypeIdentifier();
}
