/*
 * Holds a receipt's message, url, ordering text and ordered product list, which only the parcel
 * constructor fills in. The other constructor leaves every field null. Receipt travels as a
 * Parcelable, and its constructor must read fields in the same order writeToParcel writes them.
 */
package de.rendavia.mticket.model.receipt;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Receipt implements Parcelable, Cloneable {
    public static final Parcelable.Creator<Receipt> CREATOR = new Parcelable.Creator<Receipt>() {
        @Override
        public Receipt createFromParcel(Parcel parcel) {
            return new Receipt(parcel);
        }

        @Override
        public Receipt[] newArray(int i) {
            return new Receipt[i];
        }
    };
    private String message;
    private String url;
    private String ordering;
    private ArrayList<String> order_products;

    /**
     * Must match the write order in writeToParcel: message, url, ordering, products.
     */
    protected Receipt(Parcel parcel) {
        message = parcel.readString();
        url = parcel.readString();
        ordering = parcel.readString();
        order_products = parcel.createStringArrayList();
    }

    public Receipt() {
    }

    public final String getMessage() {
        return message;
    }

    public final String getUrl() {
        return url;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Any field added here needs a matching read at the same position in the parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(message);
        parcel.writeString(url);
        parcel.writeString(ordering);
        parcel.writeStringList(order_products);
    }
}
