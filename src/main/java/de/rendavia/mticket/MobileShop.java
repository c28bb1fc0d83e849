/*
 * Holds a shop location's type, identifier, name, region and an optional Android Location, and
 * exposes them through the TICKeosMobileShopLocation getters. An instance is built from a backend
 * Location2, by copying another TICKeosMobileShopLocation, or from a Parcel. writeToParcel and the
 * Parcel constructor must use the same field order, so that a shop can be passed between Android
 * components and rebuilt intact.
 */
package de.rendavia.mticket;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import de.rendavia.mticket.model.location.Location2;

/**
 * A mobile shop object, describing a location.
 */
public final class MobileShop implements Parcelable, TICKeosMobileShopLocation {

    private int mType;
    private String mIdentifier;
    private String mName;
    private String mRegion;
    /**
     * Null when the source had no coordinates, in which case getTMSGeoLocation also returns null.
     */
    private Location mGeoLocation;

    /**
     * Creates and returns a new mobile shop object
     *
     * @param location the parsed backend location object
     */
    public MobileShop(final Location2 location) {
        mType = location.getType();
        mIdentifier = location.getId();
        mName = location.getName();
        mRegion = location.getRegion();

        if (location.hasCoordinates()) {
            // The provider string only labels the Location. Only latitude and longitude are set,
            // so the other Location properties keep their defaults.
            final Location geoLocation = new Location("mobileshop");
            geoLocation.setLatitude(location.getLat());
            geoLocation.setLongitude(location.getLon());
            mGeoLocation = geoLocation;
        } else {
            mGeoLocation = null;
        }

    }

    /**
     * Creates and returns a new mobile shop object, containing properties from the given location
     * object.
     *
     * @param location the location to copy properties from
     */
    public MobileShop(final TICKeosMobileShopLocation location) {
        this.mType = location.getTMSType();
        this.mIdentifier = location.getTMSIdentifier();
        this.mName = location.getTMSName();
        this.mRegion = location.getTMSRegion();

        Location geoLocation = location.getTMSGeoLocation();
        if (geoLocation != null) {
            // Copied with Location's copy constructor, so later changes to the source's Location
            // do not reach this shop.
            this.mGeoLocation = new Location(geoLocation);
        } else {
            this.mGeoLocation = null;
        }

    }

    @Override
    public int getTMSType() {
        return this.mType;
    }

    @Override
    public String getTMSIdentifier() {
        return this.mIdentifier;
    }

    @Override
    public String getTMSName() {
        return this.mName;
    }

    @Override
    public String getTMSRegion() {
        return this.mRegion;
    }

    @Override
    public Location getTMSGeoLocation() {
        return this.mGeoLocation;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them: type, identifier, name,
     * region, then the Location, which comes back null if null was written.
     */
    public MobileShop(Parcel in) {
        this.mType = in.readInt();
        this.mIdentifier = in.readString();
        this.mName = in.readString();
        this.mRegion = in.readString();
        this.mGeoLocation = in.readParcelable(Location.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.mType);
        dest.writeString(this.mIdentifier);
        dest.writeString(this.mName);
        dest.writeString(this.mRegion);
        dest.writeParcelable(this.mGeoLocation, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Lets the platform rebuild MobileShop instances and arrays from a Parcel, as Parcelable
     * requires.
     */
    public static final Creator<MobileShop> CREATOR = new Creator<MobileShop>() {

        @Override
        public MobileShop createFromParcel(Parcel source) {
            return new MobileShop(source);
        }

        @Override
        public MobileShop[] newArray(int size) {
            return new MobileShop[size];
        }

    };

}
