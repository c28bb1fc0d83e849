/*
 * Wraps a Location2 for the shop interface by copying its id, name and region once, at
 * construction. No geo data is given: getTMSGeoLocation always returns null and getTMSType always
 * returns 0.
 */
package de.rendavia.mticket.productdata;

import android.location.Location;

import de.rendavia.mticket.TICKeosMobileShopLocation;
import de.rendavia.mticket.model.location.Location2;

public final class ShopLocation implements TICKeosMobileShopLocation {

	private String identifier;
	private String name;
	private String region;

	public ShopLocation(Location2 location) {
		identifier = location.getId();
		name = location.getName();
		region = location.getRegion();
	}

	@Override
	public String getTMSIdentifier() {
		return identifier;
	}

	@Override
	public String getTMSName() {
		return name;
	}

	@Override
	public String getTMSRegion() {
		return region;
	}

	@Override
	public Location getTMSGeoLocation() {
		return null;
	}

	@Override
	public int getTMSType() {
		return 0;
	}

}
