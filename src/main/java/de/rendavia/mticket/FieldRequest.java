/*
 * Immutable value that pairs a field identifier with an integer request code, and can be compared,
 * hashed and passed through an Android Parcel. Equality and the hash both depend on exactly these
 * two values, so two requests with the same identifier and code can stand in for each other as map
 * keys.
 */
package de.rendavia.mticket;

import android.os.Parcel;
import android.os.Parcelable;

import de.rendavia.mticket.view.FieldIdentifier;

/**
 * Class representing a request for a field, identified by its identifier and a request code.
 */
public final class FieldRequest implements Parcelable {

    private final FieldIdentifier ident;
    private final int code;

    public FieldRequest(FieldIdentifier ident, int code) {
        this.ident = ident;
        this.code = code;
    }

    public FieldIdentifier getIdent() {
        return ident;
    }

    public int getCode() {
        return code;
    }

    @Override
    public String toString() {
        return String.format("FieldRequest{ident=%s code=%s}", ident, code);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // The code is folded in first and the identifier second, and a null identifier adds 0; for
        // example, code 5 with a null identifier gives 31 * (31 * 1 + 5) = 1116.
        result = prime * result + code;
        result = prime * result + ((ident == null) ? 0 : ident.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        FieldRequest other = (FieldRequest) obj;
        if (code != other.code) {
            return false;
        }
        if (ident == null) {
            if (other.ident != null) {
                return false;
            }
        } else if (!ident.equals(other.ident)) {
            return false;
        }
        return true;
    }

    /**
     * Android uses this to rebuild instances from a parcel, and it hands the work to the Parcel
     * constructor.
     */
    public static final Parcelable.Creator<FieldRequest> CREATOR = new Parcelable.Creator() {
        @Override
        public FieldRequest createFromParcel(Parcel in) {
            return new FieldRequest(in);
        }

        @Override
        public Object[] newArray(int size) {
            return new FieldRequest[size];
        }
    };

    /**
     * Reads the identifier first and then the code, the same order writeToParcel writes them.
     * Changing one side without the other corrupts the values read back.
     */
    public FieldRequest(Parcel in) {
        this.ident = in.readParcelable(FieldIdentifier.class.getClassLoader());
        this.code = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int i) {
        out.writeParcelable(this.ident, i);
        out.writeInt(this.code);
    }
}
