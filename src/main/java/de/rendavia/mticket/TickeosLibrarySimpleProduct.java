package de.rendavia.mticket;

import android.os.Parcel;

/**
 * Container which holds information about a simple ticket product
 * <p/>
 * This class is related to {@link TICKeosMobileShopSimpleProductData} and contains additional
 * information about a product.
 */
public class TickeosLibrarySimpleProduct extends TickeosLibraryBaseProduct {

    public static final Creator<TickeosLibrarySimpleProduct> CREATOR = new Creator<TickeosLibrarySimpleProduct>() {
        @Override
        public TickeosLibrarySimpleProduct createFromParcel(Parcel in) {
            return new TickeosLibrarySimpleProduct(in);
        }

        @Override
        public TickeosLibrarySimpleProduct[] newArray(int size) {
            return new TickeosLibrarySimpleProduct[size];
        }
    };

    /**
     * Identifier of the product
     */
    private String mIdentifier;

    /**
     * simplePData is used after super(), which already throws on null.
     */
    public TickeosLibrarySimpleProduct(TICKeosMobileShopSimpleProductData simplePData) {
        super(simplePData);
        mIdentifier = simplePData.getTMSIdentifier();
    }

    protected TickeosLibrarySimpleProduct(Parcel in) {
        super(in);
        // Read after the base fields, matching writeToParcel.
        mIdentifier = in.readString();
    }

    /**
     * Getter for the product identifier
     * <p/>
     * Identifier of the main product
     *
     * @return Identifier of the main product
     */
    public String getIdentifier() {
        return mIdentifier;
    }

    @Override
    public String toString() {
        return "TickeosLibrarySimpleProduct ["
                + "mIdentifier="
                + mIdentifier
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
        super.writeToParcel(dest, flags);
        dest.writeString(mIdentifier);
    }
}
