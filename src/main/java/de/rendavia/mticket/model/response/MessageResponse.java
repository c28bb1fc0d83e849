/*
 * Carries a single message string and can pass it through a Parcel.
 */
package de.rendavia.mticket.model.response;

import android.os.Parcel;
import android.os.Parcelable;

public class MessageResponse
implements Parcelable {
    public static final Parcelable.Creator<MessageResponse> CREATOR = new Parcelable.Creator<MessageResponse>(){

        public final MessageResponse createFromParcel(Parcel parcel) {
            return new MessageResponse(parcel);
        }

        public final MessageResponse[] newArray(int size) {
            return new MessageResponse[size];
        }
    };
    private String message;

    public MessageResponse() {
    }

    /**
     * Private, so a Parcel is turned into an instance only through CREATOR.
     */
    private MessageResponse(Parcel parcel) {
        this.message = parcel.readString();
    }

    public int describeContents() {
        return 0;
    }

    public final String getMessage() {
        return this.message;
    }

    public final boolean hasMessage() {
        // trim drops leading and trailing whitespace, so null, "" or "   " give false, while " ok
        // " gives true.
        return this.message != null && this.message.trim().length() > 0;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.message);
    }

}
