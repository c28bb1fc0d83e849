/*
 * Extends the base product with an owner identifier, a product identifier and an ordered list of
 * sub-product identifiers taken from TICKeosMobileShopProductData. The constructor runs the base
 * import first, then copies the identifiers and appends the tariff level, comfort level and
 * customer type identifiers in that order, each only when it contains a graphic character. The
 * Parcel layout puts the base fields first, then the owner, the product identifier, a marker byte
 * and the list, and CREATOR rebuilds instances through the protected Parcel constructor in that
 * same order.
 */
package de.rendavia.mticket;

import android.os.Parcel;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Container which holds information about ticket products
 * <p/>
 * This class is related to {@link TICKeosMobileShopProductData} and contains additional information
 * about a product.
 */
public class TickeosLibraryProduct extends TickeosLibraryBaseProduct {

    /**
     * Logging TAG
     */
    public static final String TAG = "TickeosLibraryProduct";

    /**
     * Required by Parcelable; it hands the Parcel to the protected constructor, which reads the
     * base fields before this class's fields.
     */
    public static final Creator<TickeosLibraryProduct> CREATOR = new Creator<TickeosLibraryProduct>() {
        @Override
        public TickeosLibraryProduct createFromParcel(Parcel in) {
            return new TickeosLibraryProduct(in);
        }

        @Override
        public TickeosLibraryProduct[] newArray(int size) {
            return new TickeosLibraryProduct[size];
        }
    };

    /**
     * The product owner
     */
    private String mProductOwnerIdentifier;

    /**
     * The product identifier
     */
    private String mProductIdentifier;

    /**
     * Sub products of the product
     * <p/>
     * Contains the tariff level, comfort level and customer type identifiers which have been set
     */
    private List<String> mSubProducts = new ArrayList<>();

    /**
     * Default constructor for a TICKeos Mobile Shop product object
     *
     * @param productData Product data to import
     */
    public TickeosLibraryProduct(TICKeosMobileShopProductData productData) {
        // The base constructor throws IllegalArgumentException on null productData, so the getters
        // below never run on null.
        super(productData);
        // Import required data from the main product
        mProductOwnerIdentifier = productData.getTMSProductOwnerIdentifier();
        mProductIdentifier = productData.getTMSProductIdentifier();

        // Add sub-product identifiers
        if ( (productData.getTMSTariffLevelIdentifier() != null) && (TextUtils.isGraphic(productData.getTMSTariffLevelIdentifier())) ) {
            // Positions depend on which identifiers are present: tariff level "A", a blank comfort
            // level and customer type "C" give [A, C], so an index does not identify the kind.
            mSubProducts.add(productData.getTMSTariffLevelIdentifier());
        }
        if ( (productData.getTMSComfortLevelIdentifier() != null) && (TextUtils.isGraphic(productData.getTMSComfortLevelIdentifier())) ) {
            mSubProducts.add(productData.getTMSComfortLevelIdentifier());
        }
        if ( (productData.getTMSCustomerTypeIdentifier() != null) && (TextUtils.isGraphic(productData.getTMSCustomerTypeIdentifier())) ) {
            mSubProducts.add(productData.getTMSCustomerTypeIdentifier());
        }
    }

    /**
     * Must mirror writeToParcel: base fields through super(in), then both strings, then the marker
     * byte and the list.
     */
    protected TickeosLibraryProduct(Parcel in) {
        super(in);
        mProductOwnerIdentifier = in.readString();
        mProductIdentifier = in.readString();

        // Marker 1 restores the list and 0 restores null; the data constructor always leaves a
        // non-null list, so null can only come from a Parcel.
        if (in.readByte() == 1) {
            mSubProducts = new ArrayList<>();
            in.readList(mSubProducts, String.class.getClassLoader());
        } else {
            mSubProducts = null;
        }
    }

    public String getProductOwnerIdentifier() {
        return mProductOwnerIdentifier;
    }

    public String getProductIdentifier() {
        return mProductIdentifier;
    }

    public List<String> getSubProducts() {
        return mSubProducts;
    }

    @Override
    public String toString() {
        // Unlike the base toString, every field is printed through its getter, so null values
        // appear as "null".
        return "TickeosLibraryProduct [mProductOwnerIdentifier="
                + mProductOwnerIdentifier
                + ", mProductIdentifier="
                + mProductIdentifier
                + ", mSubProducts="
                + mSubProducts
                + ", getQuantity()="
                + getQuantity()
                + ", getValidityBegin()="
                + getValidityBegin()
                + ", getTariffZoneIdentifiers()="
                + getTariffZoneIdentifiers()
                + ", getStartLocation()="
                + getStartLocation()
                + ", getViaLocations()="
                + getViaLocations()
                + ", getDestinationLocation()="
                + getDestinationLocation()
                + ", getPrice()="
                + getPrice()
                + ", getCurrency()="
                + getCurrency()
                + "]";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Base fields are written first so that the layout matches the Parcel constructor, which
        // calls super(in) before reading.
        super.writeToParcel(dest, flags);
        dest.writeString(mProductOwnerIdentifier);
        dest.writeString(mProductIdentifier);
        if (mSubProducts == null) {
            dest.writeByte((byte)0);
        } else {
            dest.writeByte((byte)1);
            dest.writeList(mSubProducts);
        }
    }
}
