/*
 * Common parcelable interface for the types that expose a list of payment methods.
 */
package de.rendavia.mticket.model.payment;

import android.os.Parcelable;

import java.util.List;

public interface PaymentMethodContainer
extends Parcelable {
    public List<PaymentMethod> getMethods();
}
