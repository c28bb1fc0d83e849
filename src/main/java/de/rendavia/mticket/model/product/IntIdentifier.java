/*
 * A product key holding an int id, whose constructors set the type TICKeos and the service
 * tickeos. It prints itself as a small JSON object and travels through a Parcel after the fields
 * written by ProductKey.
 */
package de.rendavia.mticket.model.product;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONStringer;

/**
 * Identifier with an int id. It maps
 * to {"type":"TICKeos","service":"tickeos","id":<int>}
 */
public class IntIdentifier extends ProductKey {
    public static final Parcelable.Creator<IntIdentifier> CREATOR = new Parcelable.Creator<IntIdentifier>() {
        @Override
        public IntIdentifier createFromParcel(Parcel in) {
            return new IntIdentifier(in);
        }

        @Override
        public IntIdentifier[] newArray(int size) {
            return new IntIdentifier[size];
        }
    };
    /**
     * -1 is the id when the no-argument constructor is used.
     */
    private int id = -1;

    public IntIdentifier() {
        setType("TICKeos");
        setService("tickeos");
    }

    public IntIdentifier(int id) {
        this.id = id;
        setType("TICKeos");
        setService("tickeos");
    }

    protected IntIdentifier(Parcel in) {
        // The superclass reads its own fields first, matching writeToParcel, which writes them
        // first.
        super(in);
        id = in.readInt();
    }

    public final int getId() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof IntIdentifier)) return false;
        // Both the base key fields and the id must match; instanceof lets a subclass instance
        // compare equal when they do.
        if (!super.equals(o)) return false;

        IntIdentifier that = (IntIdentifier) o;

        return id == that.id;

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + id;
        // The type hash is mixed in again after the id; for id 7 the result is 31 * (31 * super +
        // 7) + the type hash.
        result = 31 * result + getType().hashCode();
        return result;
    }

    @Override
    public final boolean isValid() {
        // An int key never counts as valid, so BaseProduct.isIdentified falls back to the
        // process-change relation or the external id for it.
        return false;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(id);
    }

    @Override
    public final String toDisplayString() {
        JSONStringer json = new JSONStringer();
        try {
            json.object();
            json.key("type").value(getType());
            json.key("service").value(getService());
            json.key("id").value(id);
            json.endObject();
        } catch (JSONException e) {
            // A JSON error is only printed, and the method still returns the stringer's text.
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
