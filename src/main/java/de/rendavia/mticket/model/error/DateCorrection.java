/*
 * Carries a product validation entry together with a corrected value held as a plain string, and
 * moves it across Android parcels. Reading and writing both let ProductValidation handle the
 * shared fields first and then handle the corrected value, so the two sequences must stay in the
 * same order.
 */
package de.rendavia.mticket.model.error;

import android.os.Parcel;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * This class represents a correction whose corrected value is a date string.
 */
public class DateCorrection extends ProductValidation {

    private String corrected_value;

    private static transient SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    public DateCorrection() {
    }

    /**
     * Rebuilds an instance from a parcel produced by writeToParcel; CREATOR routes here.
     */
    public DateCorrection(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Returns the corrected value of this correction.
     *
     * @return correction value
     */
    public final String getCorrectedValue() {
        return this.corrected_value;
    }

    @Override
    protected final void readFromParcel(Parcel in) {
        // Base fields come first in the parcel, so super must run before the corrected value is
        // read.
        super.readFromParcel(in);
        this.corrected_value = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.corrected_value);
    }

    public static final Creator<DateCorrection> CREATOR = new Creator<DateCorrection>() {

        @Override
        public DateCorrection createFromParcel(Parcel source) {
            return new DateCorrection(source);
        }

        @Override
        public DateCorrection[] newArray(int size) {
            return new DateCorrection[size];
        }
    };

    @Override
    public String toString() {
        return "DateCorrection [" + super.toString() + ", corrected_value=" + this.corrected_value + "]";
    }

}
