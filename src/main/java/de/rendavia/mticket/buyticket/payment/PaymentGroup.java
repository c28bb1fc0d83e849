/*
 * Parcelable holder of a title and a list of payment methods, used to show methods under a
 * heading. Its parcel form is the title, then a flag byte, then the list only when the flag is
 * 0x01; a 0x00 flag restores a null list.
 */
package de.rendavia.mticket.buyticket.payment;

import android.os.Parcel;
import android.os.Parcelable;

import de.rendavia.mticket.model.payment.PaymentMethod;

import java.util.ArrayList;
import java.util.List;

public final class PaymentGroup implements Parcelable {

    /**
     * Rebuilds groups through the Parcel constructor, so both directions share one field order.
     */
    public static final Parcelable.Creator<PaymentGroup>    CREATOR             = new Parcelable.Creator<PaymentGroup>() {
        @Override
        public PaymentGroup createFromParcel(Parcel source) {
            return new PaymentGroup(source);
        }

        @Override
        public PaymentGroup[] newArray(int size) {
            return new PaymentGroup[size];
        }
    };
    private String                                          title               = "";
    private List<PaymentMethod>                             payments            = new ArrayList<PaymentMethod>();


    public PaymentGroup() {
    }


    /**
     * Reads in exactly the order writeToParcel writes; changing one side alone corrupts unparceled
     * groups.
     */
    protected PaymentGroup(Parcel in) {
        title = in.readString();
        if (in.readByte() == 0x01) {
            payments = new ArrayList<PaymentMethod>();
            in.readList(payments, PaymentMethod.class.getClassLoader());
        } else {
            payments = null;
        }
    }


    public PaymentGroup(String title) {
        if (this.title != null) {
            this.title = title;
        }
    }


    public String getTitle() {
        return title;
    }


    public List<PaymentMethod> getPayments() {
        return payments;
    }


    /**
     * Null entries are ignored, so no null enters the list through here.
     */
    public void addPayment(PaymentMethod payment) {
        if (payment != null) {
            payments.add(payment);
        }
    }


    @Override
    public int describeContents() {
        return 0;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        // The flag keeps a null list distinct from an empty one across the parcel.
        if (payments == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(payments);
        }
    }
}
