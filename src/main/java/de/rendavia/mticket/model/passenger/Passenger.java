/*
 * Holds one passenger as a map of string fields, plus an optional icon and a row id, and moves it
 * between three forms: SQLite rows through toContentValues and fromCursor, parcels through CREATOR
 * and writeToParcel, and display text through getDisplayName. The map is the whole record. Names
 * and birthday also get their own columns, but reading a row rebuilds the map from the JSON data
 * column alone. An id of -1 marks a passenger with no row id.
 */
package de.rendavia.mticket.model.passenger;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import de.rendavia.gson.reflect.TypeToken;
import de.rendavia.mticket.common.GsonHolder;

import java.lang.reflect.Type;
import java.util.HashMap;

public final class Passenger implements Parcelable {
    /**
     * Gson needs this captured generic type to read the data JSON back as a HashMap of strings,
     * since HashMap.class alone would lose the String type arguments.
     */
    public final static Type mapType = new TypeToken<HashMap<String, String>>() {
    }.getType();
    /**
     * -1 from the map-only constructor; any negative value keeps _ID out of toContentValues.
     */
    private long mId;
    /**
     * The caller's map is kept, not copied, and getData returns this same instance.
     */
    private final HashMap<String, String> mData;
    private byte[] mIcon;
    /**
     * Set from outside and never written to ContentValues or parcels, nor compared in equals.
     */
    private Bitmap mtDecodedIcon;

    public Passenger(final HashMap<String, String> data) {
        this(-1, data, null);
    }

    public Passenger(long id, HashMap<String, String> data, byte[] icon) {
        mId = id;
        mData = data;
        mIcon = icon;
    }

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        this.mId = id;
    }

    public HashMap<String, String> getData() {
        return mData;
    }

    public byte[] getIcon() {
        return mIcon;
    }

    public void setDecodedIcon(Bitmap decodedIcon) {
        this.mtDecodedIcon = decodedIcon;
    }

    public Bitmap getDecodedIcon() {
        return mtDecodedIcon;
    }

    /**
     * Cuts the largest centered square, with side min(width, height). Example: 400x300 gives
     * newWidth 300, newHeight 300, cropW 50 and cropH -50 clamped to 0, so the square starts at x
     * 50; 300x400 starts at y 50 instead.
     */
    public static Bitmap cropToSquare(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int newWidth = (height > width) ? width : height;
        int newHeight = (height > width) ? height - (height - width) : height;
        int cropW = (width - height) / 2;
        // The shorter axis gives a negative offset, which must become 0 before createBitmap.
        cropW = (cropW < 0) ? 0 : cropW;
        int cropH = (height - width) / 2;
        cropH = (cropH < 0) ? 0 : cropH;
        return Bitmap.createBitmap(bitmap, cropW, cropH, newWidth, newHeight);
    }

    private String getFirstName() {
        return mData.get("first_name");
    }

    private String getLastName() {
        return mData.get("last_name");
    }

    /**
     * First name, last name and birthday are copied from the map into their own columns (null when
     * absent), while the full map goes to data as JSON, so extra keys survive only there.
     */
    public void toContentValues(ContentValues contentValues) {
        if (mId >= 0) {
            contentValues.put("_ID", mId);
        }
        contentValues.put("first_name", getFirstName());
        contentValues.put("last_name", getLastName());
        contentValues.put("birthday", mData.get("birthday"));
        contentValues.put("icon", mIcon);
        contentValues.put("data", GsonHolder.getGson().toJson(mData));

    }

    /**
     * Reads only the _ID, data and icon columns, so the JSON decides the names. An icon column
     * that is missing from the query or NULL gives a null icon.
     */
    public static Passenger fromCursor(final Cursor cursor) {
        long ticketUserId = cursor.getLong(cursor.getColumnIndex("_ID"));
        String json = cursor.getString(cursor.getColumnIndex("data"));
        HashMap<String, String> map = GsonHolder.getGson().fromJson(json, mapType);
        int index = cursor.getColumnIndex("icon");
        byte[] icon = (index >= 0 && !cursor.isNull(index)) ? cursor.getBlob(index) : null;
        return new Passenger(ticketUserId, map, icon);
    }

    /**
     * Example: "A" and "B" give "A B". With one name missing the other is returned alone, and with
     * both missing the result is null.
     */
    public CharSequence getDisplayName() {
        String firstName = getFirstName();
        String lastName = getLastName();
        if (firstName == null) {
            return lastName;
        }
        if (lastName == null) {
            return firstName;
        }
        return firstName + ' ' + lastName;
    }

    /**
     * Uses the id and data map only, so passengers that differ just in their icon are equal;
     * hashCode uses the same two fields.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (o == null) {
            return false;
        }
        if (Passenger.class != o.getClass()) {
            return false;
        }
        Passenger other = (Passenger) o;
        if (mId != other.mId) {
            return false;
        }
        if (mData == null ? other.mData != null : !mData.equals(other.mData)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Folds the 64-bit id into 32 bits by XORing its high and low halves, as Long.hashCode
        // does.
        result = prime * result + (int) (mId ^ (mId >>> 32));
        result = prime * result + ((mData == null) ? 0 : mData.hashCode());
        return result;
    }

    /**
     * Shows the icon's length, not its bytes.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("TicketUser{");
        sb.append("id=").append(mId);
        sb.append(" data=").append(mData);
        if (mIcon != null) {
            sb.append(" (has icon of length ").append(mIcon.length).append(")");
        }
        sb.append("}");
        return sb.toString();
    }

    public static final Parcelable.Creator<Passenger> CREATOR = new Parcelable.Creator<Passenger>() {
        @Override
        public Passenger createFromParcel(Parcel source) {
            return new Passenger(source);
        }

        @Override
        public Passenger[] newArray(int size) {
            return new Passenger[size];
        }
    };

    /**
     * Reads in the order writeToParcel writes: id, map, icon bytes. The decoded bitmap is not
     * carried and starts null.
     */
    public Passenger(Parcel src) {
        mId = src.readLong();
        mData = new HashMap<>();
        // readMap fills the fresh map in place; the String class loader suffices because keys and
        // values are strings.
        src.readMap(mData, String.class.getClassLoader());
        mIcon = src.createByteArray();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mId);
        dest.writeMap(mData);
        dest.writeByteArray(mIcon);
    }
}
