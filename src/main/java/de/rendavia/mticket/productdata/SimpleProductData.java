/*
 * Base product data plus one identifier: the matching preset's identifier from
 * createSimpleProductData, or an empty string when no preset matches.
 */
package de.rendavia.mticket.productdata;

import de.rendavia.mticket.TICKeosMobileShopSimpleProductData;

public final class SimpleProductData extends BaseProductData implements TICKeosMobileShopSimpleProductData {

	private String identifier;

	@Override
	public String getTMSIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

}
