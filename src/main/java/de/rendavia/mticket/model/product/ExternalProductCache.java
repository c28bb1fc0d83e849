/*
 * Pairs an external product with a guid and the moment the pair was created, and carries all three
 * across a Parcel.
 */
package de.rendavia.mticket.model.product;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public final class ExternalProductCache implements Parcelable {
    public static final Parcelable.Creator<ExternalProductCache> CREATOR = new Parcelable.Creator<ExternalProductCache>() {
        @Override
        public ExternalProductCache createFromParcel(Parcel source) {
            return new ExternalProductCache(source);
        }

        @Override
        public ExternalProductCache[] newArray(int size) {
            return new ExternalProductCache[size];
        }
    };
    private final String mGuid;
    private final ExternalProduct mExternalProduct;
    private final Date mCreatedAt;

    public ExternalProductCache(String guid, ExternalProduct externalProduct) {
        mGuid = guid;
        mExternalProduct = externalProduct;
        // The time comes from the clock when this entry is built; a copy rebuilt from a parcel
        // keeps that time instead of taking a new one.
        mCreatedAt = new Date();
    }

    /**
     * Reads the guid, the product and the time in the same order writeToParcel writes them; a
     * stored -1 becomes a null creation date.
     */
    protected ExternalProductCache(Parcel in) {
        mGuid = in.readString();
        mExternalProduct = in.readParcelable(ExternalProduct.class.getClassLoader());
        long tmpMCreatedAt = in.readLong();
        mCreatedAt = tmpMCreatedAt != -1 ? new Date(tmpMCreatedAt) : null;
    }

    public String getGuid() {
        return mGuid;
    }

    public ExternalProduct getExternalProduct() {
        return mExternalProduct;
    }

    public Date getCreatedAt() {
        return mCreatedAt;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mGuid);
        dest.writeParcelable(mExternalProduct, flags);
        // A null date is written as -1, the marker the Parcel constructor maps back to null.
        dest.writeLong(mCreatedAt != null ? mCreatedAt.getTime() : -1);
    }

    @Override
    public String toString() {
        return "ExternalProductCache{" +
                "mGuid='" + mGuid + '\'' +
                ", mExternalProduct=" + mExternalProduct +
                ", mCreatedAt=" + mCreatedAt +
                '}';
    }
}
