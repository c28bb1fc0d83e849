package de.rendavia.mticket;

import android.location.Location;

/**
 * A location handed to the shop by the host app: a stop, address or point of interest.
 */
public interface TICKeosMobileShopLocation {
    String getTMSIdentifier();

    String getTMSName();

    String getTMSRegion();

    /**
     * Coordinates come as an Android Location, latitude and longitude in degrees.
     */
    Location getTMSGeoLocation();

    int getTMSType();
}
