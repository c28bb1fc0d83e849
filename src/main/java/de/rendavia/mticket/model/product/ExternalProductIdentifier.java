/*
 * A value object that names an external product by ref, path and service. Field-by-field equality
 * and hashing let it serve as a map or set key, and it can be sent through a Parcel.
 */
package de.rendavia.mticket.model.product;

import android.os.Parcel;
import android.os.Parcelable;

public class ExternalProductIdentifier implements Parcelable {
    public static final Creator<ExternalProductIdentifier> CREATOR = new Creator<ExternalProductIdentifier>() {
        public ExternalProductIdentifier createFromParcel(Parcel source) {
            return new ExternalProductIdentifier(source);
        }

        public ExternalProductIdentifier[] newArray(int size) {
            return new ExternalProductIdentifier[size];
        }
    };
    private String ref;
    private String path;
    private String service;

    public ExternalProductIdentifier(String ref, String path, String service) {
        this.ref = ref;
        this.path = path;
        this.service = service;
    }

    protected ExternalProductIdentifier(Parcel in) {
        ref = in.readString();
        path = in.readString();
        service = in.readString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Using getClass() rather than instanceof means a subclass instance never equals a plain
        // ExternalProductIdentifier.
        if (o == null || getClass() != o.getClass()) return false;

        ExternalProductIdentifier that = (ExternalProductIdentifier) o;

        // Each field may be null: two nulls count as equal, while a null and a non-null value do
        // not.
        if (ref != null ? !ref.equals(that.ref) : that.ref != null) return false;
        if (service != null ? !service.equals(that.service) : that.service != null)
            return false;
        return path != null ? path.equals(that.path) : that.path == null;

    }

    @Override
    public int hashCode() {
        // Combines the three field hashes with the usual 31 multiplier and treats null as 0, so
        // objects that are equal by equals get the same hash.
        int result = ref != null ? ref.hashCode() : 0;
        result = 31 * result + (path != null ? path.hashCode() : 0);
        result = 31 * result + (service != null ? service.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "ExternalProductIdentifier{" +
                "ref=" + ref +
                " path=" + path +
                " service=" + service +
                "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must stay in the order ref, path, service, which is the order the Parcel constructor
        // reads.
        dest.writeString(this.ref);
        dest.writeString(this.path);
        dest.writeString(this.service);
    }
}
