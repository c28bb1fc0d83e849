/*
 * Carries the fields that both shop product data kinds share: price, currency, quantity, tariff
 * zones, and start, via and destination locations. ProductDataLoader fills them through the final
 * setters, and the TMS getters hand them back unchanged to the shop interface.
 */
package de.rendavia.mticket.productdata;

import de.rendavia.mticket.TICKeosMobileShopBaseProductData;
import de.rendavia.mticket.TICKeosMobileShopLocation;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

public abstract class BaseProductData implements TICKeosMobileShopBaseProductData {

	/**
	 * Stays 0 until setSingleQuantity, its only writer here, sets it to 1.
	 */
	private int quantity;
	private String currency;
	private BigDecimal price;
	private java.util.Date validityBegin;

	private TICKeosMobileShopLocation startLocation;
	private List<TICKeosMobileShopLocation> viaLocations;
	private TICKeosMobileShopLocation destinationLocation;

	private List<String> tariffZoneIdentifiers;

	public final void setSingleQuantity() {
		quantity = 1;
	}

	@Override
	public int getTMSQuantity() {
		return quantity;
	}

	@Override
	public Date getTMSValidityBegin() {
		return validityBegin;
	}

	/**
	 * Keeps the given list itself, not a copy, so later changes by the caller show through the
	 * getter; the same holds for via locations.
	 */
	public final void setTariffZoneIdentifiers(List<String> tariffZoneIdentifiers) {
		this.tariffZoneIdentifiers = tariffZoneIdentifiers;
	}

	@Override
	public List<String> getTMSTariffZoneIdentifiers() {
		return tariffZoneIdentifiers;
	}

	public final void setStartLocation(TICKeosMobileShopLocation startLocation) {
		this.startLocation = startLocation;
	}

	@Override
	public TICKeosMobileShopLocation getTMSStartLocation() {
		return startLocation;
	}

	/**
	 * Null when the cart product had no via stops, which is kept apart from an empty list.
	 */
	public final void setViaLocations(List<TICKeosMobileShopLocation> viaLocations) {
		this.viaLocations = viaLocations;
	}

	@Override
	public List<TICKeosMobileShopLocation> getTMSViaLocations() {
		return viaLocations;
	}

	public final void setDestinationLocation(TICKeosMobileShopLocation destinationLocation) {
		this.destinationLocation = destinationLocation;
	}

	@Override
	public TICKeosMobileShopLocation getTMSDestinationLocation() {
		return destinationLocation;
	}

	/**
	 * ProductDataLoader takes price and currency from the ticket, not from the cart product.
	 */
	public final void setPrice(BigDecimal price) {
		this.price = price;
	}

	@Override
	public BigDecimal getTMSPrice() {
		return price;
	}

	public final void setCurrency(String currency) {
		this.currency = currency;
	}

	@Override
	public String getTMSCurrency() {
		return currency;
	}

}
