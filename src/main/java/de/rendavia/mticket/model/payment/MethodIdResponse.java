/*
 * Holds a payment response that carries validation errors, an optional browser redirect, a method
 * id string, one selected method and a list of methods, and passes them between components as a
 * Parcel. The Parcel constructor must read fields in exactly the order writeToParcel writes them:
 * errors, browser, method_id, method, methods. Callers can use hasErrors and hasBrowser to test
 * for content before using the matching getters.
 */
package de.rendavia.mticket.model.payment;

import android.os.Parcel;
import android.os.Parcelable;

import de.rendavia.mticket.model.PaymentRedirect;
import de.rendavia.mticket.model.error.ValidationError;

import java.util.ArrayList;
import java.util.List;

public class MethodIdResponse
implements PaymentMethodContainer {
    public static final Parcelable.Creator<MethodIdResponse> CREATOR = new Parcelable.Creator<MethodIdResponse>(){

        public final MethodIdResponse createFromParcel(Parcel parcel) {
            return new MethodIdResponse(parcel);
        }

        public final MethodIdResponse[] newArray(int size) {
            return new MethodIdResponse[size];
        }
    };
    private PaymentRedirect browser;
    private List<ValidationError> errors;
    private String method_id;
    private PaymentMethod method;
    private List<PaymentMethod> methods;

    public MethodIdResponse() {
    }

    public MethodIdResponse(Parcel parcel) {
        // Both lists are created before readList fills them, so after unparcelling errors and
        // methods are non-null; an instance made with the no-argument constructor leaves them
        // null.
        this.errors = new ArrayList<ValidationError>();
        parcel.readList(this.errors, ValidationError.class.getClassLoader());
        this.browser = (PaymentRedirect)parcel.readParcelable(PaymentRedirect.class.getClassLoader());
        this.method_id = parcel.readString();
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

    public final String getMethodId() {
        return this.method_id;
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
        // Gives false both when errors is null and when it is empty; a response holding one
        // ValidationError gives true.
        return this.errors != null && this.errors.size() > 0;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeList(this.errors);
        parcel.writeParcelable(this.browser, flags);
        parcel.writeString(this.method_id);
        parcel.writeParcelable(this.method, flags);
        parcel.writeList(this.methods);
    }

}
