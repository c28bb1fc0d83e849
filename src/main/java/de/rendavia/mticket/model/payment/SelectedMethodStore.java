/*
 * Stores a chosen payment method together with the list it came from, allows the choice to be
 * replaced, and writes both to a Parcel as the method first, then the list.
 */
package de.rendavia.mticket.model.payment;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class SelectedMethodStore
implements PaymentMethodContainer {
    public static final Parcelable.Creator<SelectedMethodStore> CREATOR = new Parcelable.Creator<SelectedMethodStore>(){

        public final SelectedMethodStore createFromParcel(Parcel parcel) {
            return new SelectedMethodStore(parcel);
        }

        public final SelectedMethodStore[] newArray(int size) {
            return new SelectedMethodStore[size];
        }
    };
    private PaymentMethod method;
    private List<PaymentMethod> methods;

    public SelectedMethodStore() {
    }

    public SelectedMethodStore(Parcel parcel) {
        // The order matches writeToParcel: method, then list. The list is created before readList,
        // so it is never null after unparcelling, but the method can be null.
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
     * Changes only the selected method; the methods list is untouched, and the new value need not
     * be one of its entries.
     */
    public final void setMethod(PaymentMethod paymentMethod) {
        this.method = paymentMethod;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeParcelable(this.method, flags);
        parcel.writeList(this.methods);
    }

}
