/*
 * A field row for a payment method that shows a logo, a name and an optional hint. It has no
 * label, value or additional-info part, so the matching FieldView setters do nothing, and its
 * content goes through the three setters here.
 */
package de.rendavia.mticket.view.e;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.rendavia.mticket.buyticket.payment.PaymentLogoView;
import de.tickeos.mobile.android.R;

public final class PaymentFieldView extends DetailedFieldView {

    private final PaymentLogoView paymentLogo;
    private final TextView paymentName;
    private final TextView paymentHint;

    public PaymentFieldView(ViewGroup container) {
        super(container);

        this.paymentLogo = (PaymentLogoView) container.findViewById(R.id.payment_logo);
        this.paymentName = (TextView) container.findViewById(R.id.tv_payment_name);
        this.paymentHint = (TextView) container.findViewById(R.id.tv_payment_hint);
    }

    @Override
    public TextView getLabel() {
        return null;
    }

    @Override
    public TextView getValue() {
        return null;
    }

    @Override
    public TextView getAdditionalInfo() {
        return null;
    }

    public void setLogo(Drawable drawable) {
        this.paymentLogo.setLogoDrawable(drawable);
    }

    public void setPaymentName(CharSequence paymentName) {
        this.paymentName.setText(paymentName);
    }

    public void setPaymentHint(CharSequence hint) {
        // TextUtils.isGraphic needs at least one printable character that is not whitespace, so a
        // null, empty or blank hint such as three spaces hides the view. Hiding it leaves the
        // previous text in place.
        if (hint != null && TextUtils.isGraphic(hint)) {
            this.paymentHint.setVisibility(View.VISIBLE);
            this.paymentHint.setText(hint);
        } else {
            this.paymentHint.setVisibility(View.GONE);
        }
    }
}
