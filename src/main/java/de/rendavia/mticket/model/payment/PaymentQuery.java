/*
 * Pairs an id with a query string as a parcelable model value, built either directly from both
 * strings or from a Parcel.
 */
package de.rendavia.mticket.model.payment;

import android.os.Parcel;
import android.os.Parcelable;

import de.rendavia.mticket.model.ModelBase;

public final class PaymentQuery
extends ModelBase
implements Parcelable {
    public static final Parcelable.Creator<PaymentQuery> CREATOR = new Parcelable.Creator<PaymentQuery>(){

        public final PaymentQuery createFromParcel(Parcel parcel) {
            return new PaymentQuery(parcel);
        }

        public final PaymentQuery[] newArray(int size) {
            return new PaymentQuery[size];
        }
    };
    private String id;
    private String query;

    public PaymentQuery() {
    }

    public PaymentQuery(Parcel parcel) {
        // Reads id before query, the same order writeToParcel uses; swapping either side alone
        // would exchange the two values.
        this.id = parcel.readString();
        this.query = parcel.readString();
    }

    /**
     * Either argument may be null, and writeString and readString carry null through.
     */
    public PaymentQuery(String id, String query) {
        this.id = id;
        this.query = query;
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.id);
        parcel.writeString(this.query);
    }

}
