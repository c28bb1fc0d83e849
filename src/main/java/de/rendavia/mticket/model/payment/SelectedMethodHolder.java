/*
 * Keeps a selected payment method alongside the list of methods, with a setter to change the
 * selection, and carries both through a Parcel as the method first, then the list.
 */
package de.rendavia.mticket.model.payment;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class SelectedMethodHolder
implements PaymentMethodContainer {
    public static final Parcelable.Creator<SelectedMethodHolder> CREATOR = new Parcelable.Creator<SelectedMethodHolder>(){

        public final SelectedMethodHolder createFromParcel(Parcel parcel) {
            return new SelectedMethodHolder(parcel);
        }

        public final SelectedMethodHolder[] newArray(int size) {
            return new SelectedMethodHolder[size];
        }
    };
    private PaymentMethod method;
    private List<PaymentMethod> methods;

    public SelectedMethodHolder() {
    }

    public SelectedMethodHolder(Parcel parcel) {
        // The method is read before the list, matching writeToParcel; the list is created first,
        // so it is non-null after unparcelling, while the method may be null.
        this.method = (PaymentMethod)parcel.readParcelable(PaymentMethod.class.getClassLoader());
        this.methods = new ArrayList<PaymentMethod>();
        parcel.readList(this.methods, PaymentMethod.class.getClassLoader());
    }

    public int describeContents() {
        return 0;
    }

    public final PaymentMethod getMethod() {
        return this.method;
    }

    @Override
    public final List<PaymentMethod> getMethods() {
        return this.methods;
    }

    /**
     * Replaces only the selected method; the list is left as it is, and nothing checks that the
     * new method is in it.
     */
    public final void setMethod(PaymentMethod paymentMethod) {
        this.method = paymentMethod;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeParcelable(this.method, flags);
        parcel.writeList(this.methods);
    }

}
