/*
 * A product key holding a string id that always reports itself valid. It is rebuilt from a Parcel
 * after the fields ProductKey reads, compares and hashes on the id together with the base key, and
 * prints as a small JSON object.
 */
package de.rendavia.mticket.model.product;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONStringer;

public class StringIdentifier extends ProductKey {
    public static final Parcelable.Creator<StringIdentifier> CREATOR = new Parcelable.Creator<StringIdentifier>() {
        @Override
        public StringIdentifier createFromParcel(Parcel in) {
            return new StringIdentifier(in);
        }

        @Override
        public StringIdentifier[] newArray(int size) {
            return new StringIdentifier[size];
        }
    };
    private String id = "-1";

    protected StringIdentifier(Parcel in) {
        super(in);
        // Replaces the "-1" default with the id from the parcel; it is read after the superclass
        // fields, the order in which writeToParcel writes them.
        id = in.readString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof StringIdentifier)) return false;
        if (!super.equals(o)) return false;

        StringIdentifier that = (StringIdentifier) o;

        // String ids compare by content, so "42" and "042" are different keys.
        return id.equals(that.id);

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + id.hashCode();
        result = 31 * result + getType().hashCode();
        return result;
    }

    @Override
    public final boolean isValid() {
        // Every string key counts as valid, which on its own makes BaseProduct.isIdentified true
        // once such a key is set.
        return true;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(id);
    }

    @Override
    public final String toDisplayString() {
        JSONStringer json = new JSONStringer();
        try {
            json.object();
            json.key("type").value(getType());
            json.key("service").value(getService());
            // The id is written as a JSON string, for example "id":"42", unlike the number that
            // IntIdentifier writes.
            json.key("id").value(id);
            json.endObject();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    @Override
    public String toString() {
        return toDisplayString();
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
