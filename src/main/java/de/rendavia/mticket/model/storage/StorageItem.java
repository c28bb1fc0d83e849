/*
 * Holds one storage entry as a key and value plus a change time that can be set later. It moves
 * between components as a Parcel, through Java serialization or as JSON under the names key, value
 * and updated_at. The Parcel form is three strings in a fixed order, and equality and the hash
 * both cover all three fields.
 */
package de.rendavia.mticket.model.storage;

import android.os.Parcel;
import android.os.Parcelable;

import de.rendavia.gson.annotations.Expose;
import de.rendavia.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Objects;

/**
 * One key and value of a customer storage, with the time of its last change as
 * "yyyy-MM-dd HH:mm:ss" (null when not yet known).
 */
public class StorageItem implements Parcelable, Serializable {
    /**
     * Fixed version of the serialized form; changing the fields without raising it lets old and
     * new forms be mixed.
     */
    private static final long serialVersionUID = 1L;

    public static final Creator<StorageItem> CREATOR = new Creator<StorageItem>() {
        @Override
        public StorageItem createFromParcel(Parcel in) {
            // Reads key, value and updatedAt in exactly the order writeToParcel writes them;
            // changing the order in one place needs the same change in the other.
            return new StorageItem(in.readString(), in.readString(), in.readString());
        }

        @Override
        public StorageItem[] newArray(int size) {
            return new StorageItem[size];
        }
    };

    @Expose
    @SerializedName("key")
    private String key;
    @Expose
    @SerializedName("value")
    private String value;
    @Expose
    @SerializedName("updated_at")
    private String updatedAt;

    /**
     * An item whose time of change is filled in when it is saved.
     */
    public StorageItem(String key, String value) {
        // The change time starts as null, so this item differs from a saved copy of it until
        // setUpdatedAt is called.
        this(key, value, null);
    }

    public StorageItem(String key, String value, String updatedAt) {
        this.key = key;
        this.value = value;
        this.updatedAt = updatedAt;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    /**
     * updatedAt is the only field that can change; it also feeds equals and hashCode, so an item
     * must not be changed while it sits in a hash set or map.
     */
    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(key);
        dest.writeString(value);
        dest.writeString(updatedAt);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof StorageItem)) {
            return false;
        }
        final StorageItem other = (StorageItem) o;
        // Two items with the same key and value but different change times are not equal; two null
        // fields count as equal.
        return Objects.equals(key, other.key) && Objects.equals(value, other.value)
                && Objects.equals(updatedAt, other.updatedAt);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, value, updatedAt);
    }

    @Override
    public String toString() {
        return "StorageItem{key='" + key + "', value='" + value + "', updatedAt='" + updatedAt + "'}";
    }
}
