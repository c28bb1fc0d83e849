/*
 * Abstract parcelable base whose type string tells which concrete parameter set is meant.
 * Subclasses call this class's parcel constructor and writeToParcel first, so type sits first in
 * their parcels.
 */
package de.rendavia.mticket.model.initparams;

import android.os.Parcel;
import android.os.Parcelable;

public abstract class InitParameters implements Parcelable {

    /**
     * Indicates the concrete type of data.
     */
    private String type;

    public InitParameters() {
    }

    protected InitParameters(Parcel parcel) {
        this.type = parcel.readString();
    }

    public final String getType() {
        return this.type;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.type);
    }

    @Override
    public String toString() {
        return "InitParameters{" +
                "type='" + this.type + '\'' +
                '}';
    }

}
