/*
 * Sorts payment methods into titled PaymentGroups. Stored ones go under the stored-payments
 * heading and the rest under the possible-payments heading, with groups created in the order their
 * first member appears.
 */
package de.rendavia.mticket.buyticket.payment;

import android.content.Context;

import de.rendavia.mticket.model.payment.PaymentMethod;
import de.tickeos.mobile.android.R;

import java.util.ArrayList;
import java.util.List;

public final class PaymentGrouper {

    /**
     * Finds the group by comparing titles with the localized heading and creates it on first use,
     * so at most two groups arise.
     */
    private static void addToGroup(Context context, List<PaymentGroup> groups, PaymentMethod payment) {
        String title;
        if (payment.isStored()) {
            title = context.getString(R.string.stored_payments);
        } else {
            title = context.getString(R.string.possible_payments);
        }
        // For possible A, stored B, possible C the result is [possible: A, C], [stored: B].
        PaymentGroup group = null;
        for (PaymentGroup current : groups) {
            if (current.getTitle().equals(title)) {
                group = current;
                break;
            }
        }
        if (group == null) {
            group = new PaymentGroup(title);
            groups.add(group);
        }
        group.addPayment(payment);
    }

    /**
     * Null list entries are skipped. Unless showUnorderedPayments is set, only standalone-storable or stored
     * methods are included. A null or empty list gives an empty list, never null.
     */
    public static ArrayList<PaymentGroup> groupPayments(Context context, boolean showUnorderedPayments, List<PaymentMethod> payments) {
        // A fresh list on each call; groups are only ever appended, in encounter order.
        ArrayList<PaymentGroup> groups = new ArrayList<PaymentGroup>();

        if (payments != null) {
            for (PaymentMethod payment : payments) {
                if (payment != null) {

                    if (showUnorderedPayments ||
                            payment.isStorableStandalone() ||
                            payment.isStored()) {
                        addToGroup(context, groups, payment);
                    }
                }
            }
        }
        return groups;
    }
}
