/*
 * Describes how purchased tickets are delivered: by app (the no-argument constructor) or by email
 * (the email constructor). It carries ticket references, order numbers, the method and an optional
 * address. It is passed between Android components as a Parcelable. The parcel constructor must
 * read fields in exactly the order writeToParcel writes them.
 */
package de.rendavia.mticket.model.receipt;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public final class DeliveryInfo implements Parcelable, Cloneable {
    public static final Parcelable.Creator<DeliveryInfo> CREATOR = new Parcelable.Creator<DeliveryInfo>() {
        @Override
        public DeliveryInfo createFromParcel(Parcel parcel) {
            return new DeliveryInfo(parcel);
        }

        @Override
        public DeliveryInfo[] newArray(int i) {
            return new DeliveryInfo[i];
        }
    };
    private TicketReference[] tickets;
    private ArrayList<String> order_number;
    private String delivery_method;
    private String email;

    /**
     * The read order here must mirror writeToParcel: tickets, order numbers, method, email.
     * Reordering either side makes later fields read the wrong data.
     */
    protected DeliveryInfo(Parcel parcel) {
        tickets = parcel.createTypedArray(TicketReference.CREATOR);
        order_number = parcel.createStringArrayList();
        delivery_method = parcel.readString();
        email = parcel.readString();
    }

    public DeliveryInfo() {
        // email stays null in app delivery, and writeString accepts null, so it still round-trips
        // through the parcel.
        delivery_method = "app";
    }

    public DeliveryInfo(String email) {
        delivery_method = "email";
        this.email = email;
    }

    public final void setTickets(TicketReference[] tickets) {
        this.tickets = tickets;
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        // Array elements are written with TicketReference's own writeToParcel, which
        // createTypedArray reverses through its CREATOR.
        parcel.writeTypedArray(tickets, i);
        parcel.writeStringList(order_number);
        parcel.writeString(delivery_method);
        parcel.writeString(email);
    }
}
