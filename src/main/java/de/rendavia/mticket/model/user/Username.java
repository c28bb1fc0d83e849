/*
 * Wraps one user name string so it can be passed in a Parcel. writeToParcel writes the string, and
 * the Parcel constructor reads it back.
 */
package de.rendavia.mticket.model.user;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable holder for a user name.
 */
public final class Username implements Parcelable
{
    public static final Creator<Username> CREATOR = new Creator<Username>()
    {
        @Override
        public Username[] newArray(int size) {
            return new Username[size];
        }

        @Override
        public Username createFromParcel(Parcel source) {
            return new Username(source);
        }
    };

    /**
     * The user name.
     */
    private String username;

    /**
     * Leaves the name null.
     */
    public Username()
    { }

    public Username(final String username)
    {
        this.username = username;
    }

    public Username(final Parcel source)
    {
        // A null name written by writeString reads back as null.
        this.username = source.readString();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags)
    {
        dest.writeString(this.username);
    }
}
