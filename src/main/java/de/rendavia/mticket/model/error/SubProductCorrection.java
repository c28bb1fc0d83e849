/*
 * Carries a product validation entry whose corrected value is itself a ProductKey, and moves it
 * across Android parcels. The key is written as a nested Parcelable after the base fields, so
 * reading needs ProductKey's class loader and the same base-then-own order.
 */
package de.rendavia.mticket.model.error;

import android.os.Parcel;
import android.os.Parcelable;

import de.rendavia.mticket.model.product.ProductKey;

/**
 * This class represents the correction value from a subproduct. It is the id of the new subproduct.
 */
public class SubProductCorrection extends ProductValidation {

    private ProductKey corrected_value;

    public SubProductCorrection() {
    }

    /**
     * Used by CREATOR; relies on readFromParcel, which is final, so a subclass cannot change what
     * this constructor reads.
     */
    public SubProductCorrection(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Returns the corrected value of this correction.
     *
     * @return correction value
     */
    public final ProductKey getCorrectedValue() {
        return this.corrected_value;
    }

    @Override
    protected final void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        // Read after super so the stream position matches writeToParcel, which appends the key
        // after the base fields.
        this.corrected_value = in.readParcelable(ProductKey.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(this.corrected_value, flags);
    }

    public static final Parcelable.Creator<SubProductCorrection> CREATOR = new Parcelable.Creator<SubProductCorrection>() {

        @Override
        public SubProductCorrection createFromParcel(Parcel source) {
            return new SubProductCorrection(source);
        }

        @Override
        public SubProductCorrection[] newArray(int size) {
            return new SubProductCorrection[size];
        }
    };

    @Override
    public String toString() {
        return "SubProductCorrection [" + super.toString() + ", corrected_value=" + this.corrected_value + "]";
    }

}
