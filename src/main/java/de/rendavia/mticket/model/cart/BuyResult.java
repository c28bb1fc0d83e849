/*
 * Holds a transaction key, lists of general, account and payment validation errors, account form
 * fields, offered payment methods and a Cart, and carries them between Android components as a
 * Parcelable. The has* methods test for a non-empty list. The getters return the stored lists
 * unchanged, so they may be null. The write and read halves of the parcel code must list the
 * fields in the same order.
 */
package de.rendavia.mticket.model.cart;

import android.os.Parcel;
import android.os.Parcelable;

import de.rendavia.mticket.common.ListUtils;
import de.rendavia.mticket.common.ParcelUtils;
import de.rendavia.mticket.model.error.ValidationError;
import de.rendavia.mticket.model.payment.PaymentMethod;
import de.rendavia.mticket.model.product.LayoutForm;

import java.util.List;

/**
 * The only setter is for the payment methods. clearTransactionKey is the only way to change the
 * key; the other fields are filled from a parcel or from outside.
 */
public class BuyResult implements Parcelable {
    private String transaction_key;
    private List<ValidationError> errors;
    private List<ValidationError> account_errors;
    private List<LayoutForm> account_fields;
    private List<ValidationError> payment_errors;

    private List<PaymentMethod> payment_methods;
    private Cart cart;

    public String getTransactionKey() {
        return transaction_key;
    }

    /**
     * Afterwards getTransactionKey returns null. The cleared key is also what a later
     * writeToParcel writes.
     */
    public void clearTransactionKey() {
        transaction_key = null;
    }

    public boolean hasErrors() {
        return !ListUtils.isEmpty(errors);
    }

    public List<ValidationError> getErrors() {
        // May return null, while hasErrors reports false for both a null and an empty list.
        return errors;
    }

    public boolean hasAccountErrors() {
        return !ListUtils.isEmpty(account_errors);
    }

    public List<ValidationError> getAccountErrors() {
        return account_errors;
    }

    public boolean hasAccountFields() {
        return !ListUtils.isEmpty(account_fields);
    }

    public List<LayoutForm> getAccountFields() {
        return account_fields;
    }

    public boolean hasPaymentMethods() {
        return !ListUtils.isEmpty(payment_methods);
    }

    public List<PaymentMethod> getPaymentMethods() {
        return payment_methods;
    }

    public void setPaymentMethods(List<PaymentMethod> payment_methods) {
        this.payment_methods = payment_methods;
    }

    public Cart getCart() {
        return cart;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Six fields are written here and read back in the same order by the parcel constructor;
        // the Cart is written last as a nested Parcelable.
        dest.writeString(this.transaction_key);
        ParcelUtils.writeParcelableCollection(dest, this.errors, flags);
        ParcelUtils.writeParcelableCollection(dest, this.account_errors, flags);
        ParcelUtils.writeParcelableCollection(dest, this.account_fields, flags);
        ParcelUtils.writeParcelableCollection(dest, this.payment_errors, flags);
        ParcelUtils.writeParcelableCollection(dest, this.payment_methods, flags);
        dest.writeParcelable(this.cart, flags);
    }

    protected BuyResult(Parcel in) {
        this.transaction_key = in.readString();
        // Each list is read with the ParcelUtils helper that matches writeParcelableCollection, in
        // the order the fields were written.
        this.errors = ParcelUtils.readParcelableList(in, ValidationError.class.getClassLoader());
        this.account_errors = ParcelUtils.readParcelableList(in, LayoutForm.class.getClassLoader());
        this.account_fields = ParcelUtils.readParcelableList(in, LayoutForm.class.getClassLoader());
        this.payment_errors = ParcelUtils.readParcelableList(in, ValidationError.class.getClassLoader());
        this.payment_methods = ParcelUtils.readParcelableList(in, PaymentMethod.class.getClassLoader());
        this.cart = in.readParcelable(Cart.class.getClassLoader());
    }

    public static final Parcelable.Creator<BuyResult> CREATOR = new Parcelable.Creator<BuyResult>() {
        public BuyResult createFromParcel(Parcel source) {
            return new BuyResult(source);
        }

        public BuyResult[] newArray(int size) {
            return new BuyResult[size];
        }
    };
}
