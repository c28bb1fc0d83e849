/*
 * Composite view of a payment method logo with a separate checked indicator, which dims the logo
 * for unavailable methods.
 */
package de.rendavia.mticket.buyticket.payment;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import de.tickeos.mobile.android.R;

public class PaymentLogoView extends RelativeLayout {

    private ImageView checkedView;
    private ImageView logoView;

    public PaymentLogoView(Context context) {
        super(context);

        initView(context);
    }

    public PaymentLogoView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.tickeos_payment_logo_view, this, true);

        this.checkedView = findViewById(R.id.payment_logo_view_checked);
        this.logoView = findViewById(R.id.img_logo);
    }

    /**
     * The checked indicator is optional in the layout, hence the null check.
     */
    public final void hideChecked() {
        if (this.checkedView != null) {
            this.checkedView.setVisibility(View.GONE);
        }
    }

    public final void setLogoResource(int resource) {
        // Setting either logo also makes the whole view visible.
        this.setVisibility(View.VISIBLE);
        this.logoView.setImageResource(resource);
    }

    public final void setLogoDrawable(Drawable drawable) {
        this.setVisibility(View.VISIBLE);
        this.logoView.setImageDrawable(drawable);
    }

    /**
     * Tinting changes the current drawable and lowers the image alpha to 70 of 255, so a logo must
     * be set first.
     */
    public final void setLogoTint(int color) {
        this.logoView.getDrawable().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        this.logoView.setImageAlpha(70);
    }

    /**
     * Removes the filter and restores full opacity (255), undoing setLogoTint for reused rows.
     */
    public final void clearLogoTint() {
        this.logoView.getDrawable().clearColorFilter();
        this.logoView.setImageAlpha(255);
    }
}
