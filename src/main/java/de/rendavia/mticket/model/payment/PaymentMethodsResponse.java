/*
 * Carries a payment methods response: validation errors, an optional browser redirect, one
 * selected method and the list of available methods, transferable as a Parcel. The Parcel
 * constructor reads in the order writeToParcel writes: errors, browser, method, methods. Unlike
 * MethodIdResponse, this format has no method id.
 */
package de.rendavia.mticket.model.payment;

import android.os.Parcel;
import android.os.Parcelable;

import de.rendavia.mticket.model.PaymentRedirect;
import de.rendavia.mticket.model.error.ValidationError;

import java.util.ArrayList;
import java.util.List;

public class PaymentMethodsResponse
implements PaymentMethodContainer {
    public static final Parcelable.Creator<PaymentMethodsResponse> CREATOR = new Parcelable.Creator<PaymentMethodsResponse>(){

        public final PaymentMethodsResponse createFromParcel(Parcel parcel) {
            return new PaymentMethodsResponse(parcel);
        }

        public final PaymentMethodsResponse[] newArray(int size) {
            return new PaymentMethodsResponse[size];
        }
    };
    private PaymentRedirect browser;
    private List<ValidationError> errors;
    private PaymentMethod method;
    private List<PaymentMethod> methods;

    public PaymentMethodsResponse() {
    }

    public PaymentMethodsResponse(Parcel parcel) {
        // The lists are created before readList fills them, so an unparcelled instance has
        // non-null errors and methods, whereas the no-argument constructor leaves them null.
        this.errors = new ArrayList<ValidationError>();
        parcel.readList(this.errors, ValidationError.class.getClassLoader());
        this.browser = (PaymentRedirect)parcel.readParcelable(PaymentRedirect.class.getClassLoader());
        this.method = (PaymentMethod)parcel.readParcelable(PaymentMethod.class.getClassLoader());
        this.methods = new ArrayList<PaymentMethod>();
        parcel.readList(this.methods, PaymentMethod.class.getClassLoader());
    }

    public int describeContents() {
        return 0;
    }

    public final PaymentRedirect getBrowser() {
        return this.browser;
    }

    public final List<ValidationError> getErrors() {
        return this.errors;
    }

    public final PaymentMethod getMethod() {
        return this.method;
    }

    @Override
    public final List<PaymentMethod> getMethods() {
        return this.methods;
    }

    public final boolean hasBrowser() {
        return this.browser != null;
    }

    public final boolean hasErrors() {
        // Null and empty errors both give false; only a list with at least one entry counts.
        return this.errors != null && this.errors.size() > 0;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeList(this.errors);
        // browser and method are nested Parcelables written with the same flags, and either may be
        // null.
        parcel.writeParcelable(this.browser, flags);
        parcel.writeParcelable(this.method, flags);
        parcel.writeList(this.methods);
    }

}
