/*
 * Wraps a list of Receipt objects for passing as a Parcelable. The no-argument constructor leaves
 * the list null. The helpers in ParcelUtils write and read the list, and getReceipts passes it
 * through ListUtils.nullToEmpty.
 */
package de.rendavia.mticket.model.receipt;

import android.os.Parcel;
import android.os.Parcelable;

import de.rendavia.mticket.common.ListUtils;
import de.rendavia.mticket.common.ParcelUtils;

import java.util.ArrayList;
import java.util.List;

public class ReceiptList implements Parcelable, Cloneable {
    public static final Parcelable.Creator<ReceiptList> CREATOR = new Parcelable.Creator<ReceiptList>() {
        @Override
        public ReceiptList createFromParcel(Parcel parcel) {
            return new ReceiptList(parcel);
        }

        @Override
        public ReceiptList[] newArray(int i) {
            return new ReceiptList[i];
        }
    };
    private ArrayList<Receipt> receipt;

    protected ReceiptList(Parcel parcel) {
        // Receipt's class loader is passed so that its elements can be rebuilt from the parcel.
        receipt = ParcelUtils.readParcelableList(parcel, Receipt.class.getClassLoader());
    }

    public ReceiptList() {
    }

    /**
     * Returns whatever nullToEmpty gives for the stored list, which is null when built by the
     * no-argument constructor.
     */
    public final List<Receipt> getReceipts() {
        return ListUtils.nullToEmpty(receipt);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Must stay paired with readParcelableList in the parcel constructor so that the list
        // round-trips.
        ParcelUtils.writeParcelableCollection(parcel, receipt, i);
    }
}
