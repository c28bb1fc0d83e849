/*
 * Wraps a list of payment methods so it can be passed as a Parcel; the list is the only state,
 * written with writeList and read back in one matching step.
 */
package de.rendavia.mticket.model.payment;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class MethodsList
implements PaymentMethodContainer {
    public static final Parcelable.Creator<MethodsList> CREATOR = new Parcelable.Creator<MethodsList>(){

        public final MethodsList createFromParcel(Parcel parcel) {
            return new MethodsList(parcel);
        }

        public final MethodsList[] newArray(int size) {
            return new MethodsList[size];
        }
    };
    private List<PaymentMethod> methods;

    public MethodsList() {
    }

    public MethodsList(Parcel parcel) {
        // The list exists before readList fills it, so an unparcelled instance never has a null
        // list, while the no-argument constructor leaves it null.
        this.methods = new ArrayList<PaymentMethod>();
        parcel.readList(this.methods, PaymentMethod.class.getClassLoader());
    }

    public int describeContents() {
        return 0;
    }

    @Override
    public final List<PaymentMethod> getMethods() {
        return this.methods;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeList(this.methods);
    }

}
