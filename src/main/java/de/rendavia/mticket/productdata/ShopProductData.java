/*
 * Adds product, tariff level and comfort level identifiers to the shared base data.
 * createProductData sets the product identifier from the matched product's matching name, and
 * applyTariffAndComfort sets the two levels, which stay null when no subproduct has that role.
 */
package de.rendavia.mticket.productdata;

import de.rendavia.mticket.TICKeosMobileShopProductData;

public final class ShopProductData extends BaseProductData implements TICKeosMobileShopProductData {

	private String productOwnerIdentifier;
	private String productIdentifier;
	private String tariffLevelIdentifier;
	private String comfortLevelIdentifier;
	private String customerTypeIdentifier;

	@Override
	public String getTMSProductOwnerIdentifier() {
		return productOwnerIdentifier;
	}

	public void setProductIdentifier(String productIdentifier) {
		this.productIdentifier = productIdentifier;
	}

	@Override
	public String getTMSProductIdentifier() {
		return productIdentifier;
	}

	/**
	 * May be called once for each subproduct with a tariff role, and the last call wins.
	 */
	public void setTariffLevelIdentifier(String tariffLevelIdentifier) {
		this.tariffLevelIdentifier = tariffLevelIdentifier;
	}

	@Override
	public String getTMSTariffLevelIdentifier() {
		return tariffLevelIdentifier;
	}

	public void setComfortLevelIdentifier(String comfortLevelIdentifier) {
		this.comfortLevelIdentifier = comfortLevelIdentifier;
	}

	@Override
	public String getTMSComfortLevelIdentifier() {
		return comfortLevelIdentifier;
	}

	@Override
	public String getTMSCustomerTypeIdentifier() {
		return customerTypeIdentifier;
	}

}
