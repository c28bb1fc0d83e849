package de.rendavia.mticket;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

/**
 * What the host app sets in advance for a product to buy: quantity, validity begin, tariff zones, route, price.
 */
public interface TICKeosMobileShopBaseProductData {
    int getTMSQuantity();

    Date getTMSValidityBegin();

    List<String> getTMSTariffZoneIdentifiers();

    TICKeosMobileShopLocation getTMSStartLocation();

    List<TICKeosMobileShopLocation> getTMSViaLocations();

    TICKeosMobileShopLocation getTMSDestinationLocation();

    /**
     * BigDecimal keeps the price exact; read it together with getTMSCurrency.
     */
    BigDecimal getTMSPrice();

    String getTMSCurrency();
}
