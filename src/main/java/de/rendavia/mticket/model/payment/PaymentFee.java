/*
 * Describes a payment fee: a total price, a hint text, a quick checkout string and optional layout
 * blocks, with has-checks that treat missing or blank text as absent. The only constructor takes a
 * Parcel, and its read order must mirror writeToParcel: price, hint, quick checkout, then a flag
 * byte and the blocks.
 */
package de.rendavia.mticket.model.payment;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import de.rendavia.mticket.common.ListUtils;
import de.rendavia.mticket.model.product.LayoutForm;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class PaymentFee
implements Parcelable {
    public static final Parcelable.Creator<PaymentFee> CREATOR = new Parcelable.Creator<PaymentFee>(){

        public final PaymentFee createFromParcel(Parcel parcel) {
            return new PaymentFee(parcel);
        }

        public final PaymentFee[] newArray(int size) {
            return new PaymentFee[size];
        }
    };
    private String hint_text;
    private List<LayoutForm> layout_blocks;
    private String quick_checkout;
    private BigDecimal total_price;

    protected PaymentFee(Parcel parcel) {
        this.total_price = (BigDecimal)parcel.readValue(BigDecimal.class.getClassLoader());
        this.hint_text = parcel.readString();
        this.quick_checkout = parcel.readString();
        // A flag byte of 1 means a list follows and 0 restores null, so a null list and an empty
        // list come back as different values.
        if (parcel.readByte() == 1) {
            this.layout_blocks = new ArrayList<LayoutForm>();
            parcel.readList(this.layout_blocks, LayoutForm.class.getClassLoader());
        } else {
            this.layout_blocks = null;
        }
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Returns the same list as getLayoutBlocks.
     */
    public final List<LayoutForm> getBlocks() {
        return this.layout_blocks;
    }

    public final String getHintText() {
        return this.hint_text;
    }

    public final List<LayoutForm> getLayoutBlocks() {
        return this.layout_blocks;
    }

    public final String getQuickCheckout() {
        return this.quick_checkout;
    }

    public final BigDecimal getTotalPrice() {
        return this.total_price;
    }

    public final boolean hasHintText() {
        // isGraphic needs at least one printable non-space character, so an empty or
        // all-whitespace hint such as "  " gives false.
        return this.hint_text != null && TextUtils.isGraphic(this.hint_text);
    }

    public final boolean hasLayoutBlocks() {
        return !ListUtils.allListsEmpty(this.layout_blocks);
    }

    public final boolean hasQuickCheckout() {
        return this.quick_checkout != null && TextUtils.isGraphic(this.quick_checkout);
    }

    public final boolean hasTotalPrice() {
        return this.total_price != null;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        // BigDecimal has no dedicated Parcel method, so writeValue stores it as a generic value
        // and the constructor reads it back with readValue.
        parcel.writeValue(this.total_price);
        parcel.writeString(this.hint_text);
        parcel.writeString(this.quick_checkout);
        if (this.layout_blocks == null) {
            parcel.writeByte((byte)0);
        } else {
            parcel.writeByte((byte)1);
            parcel.writeList(this.layout_blocks);
        }
    }

}
