/*
 * Holds the purchase parameters of a shop product (quantity, validity start, tariff zones, start,
 * via and destination locations, override price and currency), imports them from
 * TICKeosMobileShopBaseProductData, carries them through a Parcel and turns them into a
 * CartProduct. The data constructor validates its input and converts shop locations with the
 * static converter. The Parcel constructor must read fields in exactly the order writeToParcel
 * writes them. Subclasses extend that layout by calling super first on both sides. getCartProduct
 * copies only the values that are set, and its overloads then attach subproducts.
 */
package de.rendavia.mticket;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import de.rendavia.gson.JsonObject;
import de.rendavia.mticket.common.ParcelUtils;
import de.rendavia.mticket.model.cart.CartProduct;
import de.rendavia.mticket.model.location.Location2;
import de.rendavia.mticket.model.product.ProductKey;
import de.rendavia.mticket.view.edittext.zone.ZoneCompoundView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

/**
 * Base representation of product information for products
 * <p/>
 * This class is related to {@link TICKeosMobileShopBaseProductData} and contains additional
 * information about a product.
 *
 * @see TickeosLibraryProduct
 * @see TickeosLibrarySimpleProduct
 * @see TICKeosMobileShopBaseProductData
 */
public abstract class TickeosLibraryBaseProduct implements Parcelable {
    /**
     * Field containing the quantity of selected product
     */
    private int mQuantity = 1;

    /**
     * Timestamp of the start of validity, 0 if none has been set
     */
    private long mValidityBegin;

    /**
     * Identifiers of the selected tariff zones
     */
    private List<String> mTariffZoneIdentifiers = new ArrayList<>();

    /**
     * Start location of the journey
     */
    private Location2 mStartLocation;

    /**
     * Via locations of the journey
     */
    private List<Location2> mViaLocations;

    /**
     * Destination location of the journey
     */
    private Location2 mDestinationLocation;

    /**
     * Contains the override price (if set)
     */
    private BigDecimal mPrice;

    /**
     * Contains the override currency for this product, {@code null} if none has been set
     */
    private Currency mCurrency;

    /**
     * Default constructor for a TICKeos Mobile Shop product object
     *
     * @param productData Product data to import, must not be {@code null}
     */
    public TickeosLibraryBaseProduct(TICKeosMobileShopBaseProductData productData) {
        // Null input is rejected before any getter is called, so subclass constructors that call
        // super first can use productData afterwards.
        if (productData == null) {
            throw new IllegalArgumentException("productData is null");
        }
        // Quantity is copied unconditionally, replacing the default of 1 from the field
        // initializer.
        mQuantity = productData.getTMSQuantity();

        // Import required data from the main product
        if (productData.getTMSValidityBegin() != null) {
            // Stored as the getTime() milliseconds; without a validity begin the value stays 0,
            // which getCartProduct reads as no validation date.
            mValidityBegin = productData.getTMSValidityBegin().getTime();
        }

        // Only a non-empty zone list replaces the initial empty ArrayList; null or empty input
        // keeps it, so hasTariffZoneIdentifiers reports false.
        if ((productData.getTMSTariffZoneIdentifiers() != null) && (productData.getTMSTariffZoneIdentifiers().size() > 0)) {
            mTariffZoneIdentifiers = ZoneCompoundView.normalizeValues(productData.getTMSTariffZoneIdentifiers());
        }

        if (productData.getTMSStartLocation() != null) {
            mStartLocation = convertMobileShopLocationToBaseLocation(productData.getTMSStartLocation());
        }

        // A non-null via list is converted entry by entry into a new list in the same order; an
        // empty input gives an empty list that still counts as present for hasViaLocation, and a
        // null entry makes the converter throw IllegalArgumentException.
        if (productData.getTMSViaLocations() != null) {
            mViaLocations = new ArrayList<>();
            for (TICKeosMobileShopLocation via : productData.getTMSViaLocations()) {
                mViaLocations.add(
                        convertMobileShopLocationToBaseLocation(via)
                );
            }
        }

        if (productData.getTMSDestinationLocation() != null) {
            mDestinationLocation = convertMobileShopLocationToBaseLocation(
                    productData.getTMSDestinationLocation());
        }

        // Without a price the field stays null, and hasPrice reports no override.
        if (productData.getTMSPrice() != null) {
            mPrice = productData.getTMSPrice();
        }

        // The code is parsed only when it contains a graphic character; Currency.getInstance
        // throws IllegalArgumentException for a code it does not know, which aborts construction.
        if ((productData.getTMSCurrency() != null) && (TextUtils.isGraphic(productData.getTMSCurrency()))) {
            mCurrency = Currency.getInstance(productData.getTMSCurrency());
        }
    }

    /**
     * Reads fields in the same order writeToParcel writes them; a change on one side must be
     * mirrored on the other, and subclasses read their own fields only after this returns.
     */
    protected TickeosLibraryBaseProduct(Parcel in) {
        mQuantity = in.readInt();
        mValidityBegin = in.readLong();

        // The marker byte keeps a null zone list apart from an empty one: 1 is followed by the
        // list, 0 restores null.
        if (in.readByte() == 1) {
            mTariffZoneIdentifiers = new ArrayList<>();
            in.readList(mTariffZoneIdentifiers, String.class.getClassLoader());
        } else {
            mTariffZoneIdentifiers = null;
        }
        mStartLocation = in.readParcelable(Location2.class.getClassLoader());
        // Paired with ParcelUtils.writeParcelableCollection in writeToParcel; the two must stay
        // symmetric.
        mViaLocations = ParcelUtils.readParcelableList(in, Location2.class.getClassLoader());
        mDestinationLocation = in.readParcelable(Location2.class.getClassLoader());

        // Price and currency travel as Serializable values, so a null written there is read back
        // as null.
        mPrice = (BigDecimal) in.readSerializable();
        mCurrency = (Currency) in.readSerializable();
    }

    /**
     * Converts a TICKeos Mobile Shop location into the internal location
     *
     * @throws IllegalArgumentException If the given location is {@code null}
     */
    public static Location2 convertMobileShopLocationToBaseLocation(TICKeosMobileShopLocation tmsLocation) {
        // A null location throws instead of yielding an empty Location2, so callers must check for
        // null first, as the data constructor does.
        if (tmsLocation == null) {
            throw new IllegalArgumentException("TICKeosMobileShopLocation is null");
        }
        Location2 location = new Location2();

        location.setType(tmsLocation.getTMSType());
        location.setId(tmsLocation.getTMSIdentifier());
        location.setName(tmsLocation.getTMSName());
        location.setRegion(tmsLocation.getTMSRegion());
        // Called after type, id, name and region are all set.
        location.updateCompleteName();

        Location geoLoc = tmsLocation.getTMSGeoLocation();
        // Without a geo location the coordinates are left as Location2 holds them by default.
        if (geoLoc != null) {
            // Android stores the coordinates as double, they are narrowed to float here
            location.setLat((float) geoLoc.getLatitude());
            location.setLon((float) geoLoc.getLongitude());
        }

        return location;
    }

    /**
     * Getter for the currently to be sold product quantity
     *
     * @return The currently set product quantity
     */
    public int getQuantity() {
        return mQuantity;
    }

    /**
     * Getter for the currently to be sold product validity begin
     *
     * @return The currently set product validity
     */
    public long getValidityBegin() {
        return mValidityBegin;
    }

    /**
     * True only for a non-null, non-empty list.
     */
    public boolean hasTariffZoneIdentifiers() {
        return mTariffZoneIdentifiers != null && mTariffZoneIdentifiers.size() > 0;
    }

    public List<String> getTariffZoneIdentifiers() {
        return mTariffZoneIdentifiers;
    }

    public boolean hasStartLocation() {
        return mStartLocation != null;
    }

    public Location2 getStartLocation() {
        return mStartLocation;
    }

    /**
     * Unlike the zone check, a non-null but empty via list counts as present.
     */
    public boolean hasViaLocation() {
        return mViaLocations != null;
    }

    public List<Location2> getViaLocations() {
        return mViaLocations;
    }

    public boolean hasDestinationLocation() {
        return mDestinationLocation != null;
    }

    public Location2 getDestinationLocation() {
        return mDestinationLocation;
    }


    public boolean hasPrice() {
        return mPrice != null;
    }

    public BigDecimal getPrice() {
        return mPrice;
    }

    public boolean hasCurrency() {
        return mCurrency != null;
    }

    public Currency getCurrency() {
        return mCurrency;
    }

    /**
     * No graphic check here: Currency.getInstance throws NullPointerException for null and
     * IllegalArgumentException for an unknown code.
     */
    public void setCurrency(String currency) {
        mCurrency = Currency.getInstance(currency);
    }

    @Override
    public String toString() {
        // Null fields are left out and each present field ends with a separator; validity begin is
        // appended last, so the text never ends with a dangling comma.
        StringBuilder string = new StringBuilder();
        string.append("TickeosLibraryProduct");
        string.append("{");
        string.append("mQuantity=").append(mQuantity);
        string.append(", ");
        if (mTariffZoneIdentifiers != null) {
            string.append("mTariffZoneIdentifiers=").append(mTariffZoneIdentifiers).append(", ");
        }
        if (mStartLocation != null) {
            string.append("mStartLocation=").append(mStartLocation).append(", ");
        }
        if (mViaLocations != null) {
            string.append("mViaLocations=").append(mViaLocations).append(", ");
        }
        if (mDestinationLocation != null) {
            string.append("mDestinationLocation=").append(mDestinationLocation).append(", ");
        }
        if (mPrice != null) {
            string.append("mPrice=").append(mPrice).append(", ");
        }
        if (mCurrency != null) {
            string.append("mCurrency=").append(mCurrency).append(", ");
        }
        string.append("mValidityBegin=").append(mValidityBegin);
        string.append("}");

        return string.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order of writes here defines the Parcel layout that the Parcel constructor reads
        // back.
        dest.writeInt(mQuantity);
        dest.writeLong(mValidityBegin);

        // Marker byte 0 means a null list and 1 means the list follows, matching the read side.
        if (mTariffZoneIdentifiers == null) {
            dest.writeByte((byte)0);
        } else {
            dest.writeByte((byte)1);
            dest.writeList(mTariffZoneIdentifiers);
        }
        dest.writeParcelable(mStartLocation, flags);
        ParcelUtils.writeParcelableCollection(dest, mViaLocations, flags);
        dest.writeParcelable(mDestinationLocation, flags);

        dest.writeSerializable(mPrice);
        dest.writeSerializable(mCurrency);
    }

    /**
     * Builds a new CartProduct with the key and quantity always set; the validation date,
     * locations and zones are set only when present, and price and currency are not copied.
     */
    public CartProduct getCartProduct(ProductKey productKey) {
        CartProduct productToBuy = new CartProduct();
        productToBuy.setIdentifier(productKey);

        // A validity begin of 0 means unset; for example 1000 becomes a GregorianCalendar set to
        // 1000 ms after the epoch in the default time zone.
        if (this.getValidityBegin() != 0) {
            GregorianCalendar validationDate = new GregorianCalendar();
            validationDate.setTimeInMillis(this.getValidityBegin());
            productToBuy.setValidationDate(validationDate);
        }
        productToBuy.setQuantity(this.getQuantity());
        if (this.hasStartLocation()) {
            productToBuy.setLocation(getStartLocation());
        }
        if (this.hasViaLocation()) {
            productToBuy.setVia(getViaLocations());
        }
        if (this.hasDestinationLocation()) {
            productToBuy.setDestination(getDestinationLocation());
        }
        if (this.hasTariffZoneIdentifiers()) {
            productToBuy.setZones(this.getTariffZoneIdentifiers());
        }

        return productToBuy;
    }

    /**
     * Builds the base cart product first, then attaches the subproducts given as a map.
     */
    public CartProduct getCartProduct(ProductKey productKey, Map<String, JsonObject> subproducts) {
        CartProduct cartProduct = getCartProduct(productKey);
        cartProduct.setSubproductsFromMap(subproducts);
        return cartProduct;
    }

    /**
     * Same as the map overload, but the subproducts come as a single JsonObject.
     */
    public CartProduct getCartProduct(ProductKey productKey, JsonObject subproducts) {
        CartProduct cartProduct = getCartProduct(productKey);
        cartProduct.setSubproducts(subproducts);
        return cartProduct;
    }
}
