/*
 * Holds a merchant id, an order number and a total price as order parameters, and moves them
 * across Android parcels after the inherited type string. CREATOR builds instances through the
 * public parcel constructor.
 */
package de.rendavia.mticket.model.initparams;

import android.os.Parcel;

import java.math.BigDecimal;

public class OrderParameters extends InitParameters {

    private String merchantId;
    private String orderNumber;
    private BigDecimal priceTotal;

    public OrderParameters() {
    }

    public OrderParameters(Parcel parcel) {
        super(parcel);
        this.merchantId = parcel.readString();
        this.orderNumber = parcel.readString();
        // The price travels as a Java-serialized object, so this cast holds only while
        // writeToParcel keeps writing a BigDecimal in this third slot.
        this.priceTotal = (BigDecimal) parcel.readSerializable();
    }

    public static final Creator<OrderParameters> CREATOR = new Creator<OrderParameters>() {

        @Override
        public OrderParameters createFromParcel(Parcel source) {
            return new OrderParameters(source);
        }

        @Override
        public OrderParameters[] newArray(int size) {
            return new OrderParameters[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.merchantId);
        dest.writeString(this.orderNumber);
        dest.writeSerializable(this.priceTotal);
    }
}
