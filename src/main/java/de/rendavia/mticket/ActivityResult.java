package de.rendavia.mticket;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Contains the data of an activity result
 * <p/>
 * This class contains all relevant data which has been retreived from {@code onActivityResult(int, int, Intent)}
 */
public final class ActivityResult implements Parcelable {

    /**
     * Creator for parcelling in the class
     */
    public static final Creator<ActivityResult> CREATOR = new Creator<ActivityResult>() {
        @Override
        public ActivityResult createFromParcel(Parcel source) {
            return new ActivityResult(source);
        }

        @Override
        public ActivityResult[] newArray(int size) {
            return new ActivityResult[size];
        }
    };

    /**
     * Original request code
     */
    private final int requestCode;

    /**
     * Original result code
     */
    private final int resultCode;

    /**
     * Original intent, or null to indicate that none was returned
     */
    private final Intent data;

    /**
     * Constructor of the {@link ActivityResult}
     *
     * @param requestCode Original request code
     * @param resultCode Original result code
     * @param data Original result intent, or null to indicate that none was returned
     */
    public ActivityResult(final int requestCode,
                          final int resultCode,
                          final Intent data) {
        this.requestCode = requestCode;
        this.resultCode = resultCode;
        this.data = data;
    }

    public final int getRequestCode() {
        return requestCode;
    }

    public final int getResultCode() {
        return resultCode;
    }

    public final Intent getData() {
        return data;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }

        final ActivityResult other = (ActivityResult) obj;
        if (requestCode != other.requestCode) {
            return false;
        }
        if (resultCode != other.resultCode) {
            return false;
        }
        // Only the presence of the result intent is compared
        if (data == null) {
            return other.data == null;
        } else if (other.data == null) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + resultCode;
        result = prime * result + requestCode;
        // Only the presence of an Intent feeds the hash, using the constants from
        // Boolean.hashCode, so it agrees with equals.
        result = prime * result + (data == null ? 1231 : 1237);
        return result;
    }

    @Override
    public final String toString() {
        return "ActivityResult{" +
            "requestCode=" + requestCode +
            " resultCode=" + resultCode +
            " data=" + data +
            '}';
    }

    /**
     * Reads in the same order writeToParcel writes: request code, result code, then the Intent or
     * null.
     */
    public ActivityResult(Parcel in) {
        requestCode = in.readInt();
        resultCode = in.readInt();
        data = in.readParcelable(Intent.class.getClassLoader());
    }

    @Override
    public final void writeToParcel(final Parcel dest,
                                    final int flags) {
        dest.writeInt(requestCode);
        dest.writeInt(resultCode);
        dest.writeParcelable(data, flags);
    }

    @Override
    public final int describeContents() {
        return 0;
    }

}
