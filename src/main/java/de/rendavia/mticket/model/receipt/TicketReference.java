/*
 * Names one purchased ticket by its purchase id and customer code, for inclusion in DeliveryInfo.
 * It is built directly from the two strings or restored from a parcel. The parcel constructor
 * reads the fields in the same order writeToParcel writes them.
 */
package de.rendavia.mticket.model.receipt;

import android.os.Parcel;
import android.os.Parcelable;

public final class TicketReference implements Parcelable {
    public static final Parcelable.Creator<TicketReference> CREATOR = new Parcelable.Creator<TicketReference>() {
        @Override
        public TicketReference createFromParcel(Parcel parcel) {
            return new TicketReference(parcel);
        }

        @Override
        public TicketReference[] newArray(int i) {
            return new TicketReference[i];
        }
    };
    private String purchase_id;
    private String customer_code;

    /**
     * Reads purchase_id before customer_code, matching writeToParcel; swapping either side would
     * exchange the two values.
     */
    public TicketReference(Parcel parcel) {
        purchase_id = parcel.readString();
        customer_code = parcel.readString();
    }

    public TicketReference(String purchase_id, String customer_code) {
        this.purchase_id = purchase_id;
        this.customer_code = customer_code;
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(purchase_id);
        parcel.writeString(customer_code);
    }
}
