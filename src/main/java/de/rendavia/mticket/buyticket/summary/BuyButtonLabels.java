/*
 * Picks the text and the tracking label for the summary screen's confirm button and keeps them in
 * two fields that the getters read back. Both applyFingerprintLabels and applyBuyLabels overwrite
 * the fields, so whichever runs last decides what the getters return, and setButtonText then
 * replaces only the text. Both paths choose a separate text for a total of exactly zero, depending
 * on whether the cart holds only credits.
 */
package de.rendavia.mticket.buyticket.summary;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.os.Build;

import androidx.core.content.ContextCompat;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.CurrencyFormat;
import de.rendavia.mticket.fragment.context.CartContext;
import de.rendavia.mticket.fragment.context.CartProvider;
import de.rendavia.mticket.model.cart.BuyResult;
import de.rendavia.mticket.model.payment.PaymentMethod;
import de.rendavia.mticket.util.TokenValidityChecker;
import de.rendavia.mticket.sharedprefs.MobileShopPrefKey;
import de.rendavia.mticket.sharedprefs.SharedPrefStore;
import de.tickeos.mobile.android.R;

import java.math.BigDecimal;

final class BuyButtonLabels {
    private String buttonText;
    private String trackingLabel;

    final String getButtonText() {
        return this.buttonText;
    }

    final String getTrackingLabel() {
        return this.trackingLabel;
    }

    final void setButtonText(String text) {
        this.buttonText = text;
    }

    final void applyFingerprintLabels(Activity activity, BigDecimal price, boolean onlyCredits) {
        // Defaults to true, so a user who never changed the setting counts as opted in.
        boolean hasFingerprintSetting = SharedPrefStore.loadBoolean(activity, MobileShopPrefKey.CHECKBOX_FINGERPRINT_CONFIRMATION, true);
        // Below API 23 the block is skipped and the default labels are set at the end.
        if (Build.VERSION.SDK_INT >= 23) {
            // A permission that is not granted or a failed token check ends the fingerprint path
            // with the default labels before FingerprintManagerCompat is consulted.
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.USE_FINGERPRINT) != 0 || !TokenValidityChecker.hasTokensValidForTwoWeeks(activity)) {
                applyDefaultLabels(activity);
                return;
            }
            FingerprintManagerCompat fingerprintManagerCompat = FingerprintManagerCompat.from(activity);
            // All four must hold: the stored setting, backend support, detected hardware and at
            // least one enrolled fingerprint.
            if (!hasFingerprintSetting || !BackendManager.getActiveBackend().hasBiometricConfirmation() || !fingerprintManagerCompat.isHardwareDetected() || !fingerprintManagerCompat.hasEnrolledFingerprints()) {
                applyDefaultLabels(activity);
                return;
            }
            // compareTo rather than equals makes 0.00 and 0 both count as zero; a null price is
            // treated like a non-zero one and gets the plain fingerprint text.
            if (price == null || price.compareTo(BigDecimal.ZERO) != 0) {
                this.buttonText = activity.getString(R.string.tickeos_btn_summary_confirm_fingerprint);
            } else if (onlyCredits) {
                this.buttonText = activity.getString(R.string.tickeos_btn_summary_confirm_fingerprint_validate);
            } else {
                this.buttonText = activity.getString(R.string.tickeos_btn_summary_confirm_fingerprint_price_zero);
            }
            this.trackingLabel = activity.getString(R.string.tickeos_tracking_summary_button_confirm_by_fingerprint);
            return;
        }
        applyDefaultLabels(activity);
    }

    private void applyDefaultLabels(Context context) {
        this.buttonText = context.getString(R.string.tickeos_btn_summary_confirm);
        this.trackingLabel = context.getString(R.string.tickeos_tracking_summary_button_confirm);
    }

    final void applyBuyLabels(PaymentMethod method, Activity activity, CartProvider cartProvider, CartContext cartContext) {
        String string;
        // Set first, so it holds for every branch below, including the early return.
        this.trackingLabel = activity.getString(R.string.tickeos_tracking_summary_button_buy);
        // A method with an additional step always gets the proceed text, whatever the price.
        if (method.hasAdditionalStep()) {
            this.buttonText = activity.getString(R.string.button_proceed_payment);
            return;
        }
        BuyResult cartPriceResponse = cartProvider.getCart().getCartPriceResponse();
        // The fee branch reads the currency from cartPriceResponse, so it is taken only when a
        // price response is present.
        if (cartPriceResponse != null && method.hasFee() && method.getFee().hasTotalPrice()) {
            // The fee total is shown in the cart's currency, so a fee total of 12.5 in EUR shows
            // two decimals.
            this.buttonText = String.format(activity.getString(R.string.button_buy), CurrencyFormat.formatCurrency(method.getFee().getTotalPrice(), cartPriceResponse.getCart().getCurrency()));
        } else if (cartPriceResponse != null) {
            BigDecimal price = cartPriceResponse.getCart().getTotalPrice();
            String currency = cartPriceResponse.getCart().getCurrency();
            // A total of 0.00 falls through to the credits or price-zero text; any other total is
            // formatted into the buy text.
            if (price == null || price.compareTo(BigDecimal.ZERO) != 0) {
                this.buttonText = String.format(activity.getString(R.string.button_buy), CurrencyFormat.formatCurrency(price, currency));
                return;
            }
            if (cartContext.hasOnlyCredits()) {
                string = activity.getString(R.string.button_buy_validate);
            } else {
                string = activity.getString(R.string.button_buy_price_zero);
            }
            this.buttonText = string;
        } else {
            this.buttonText = activity.getString(R.string.button_buy_without_price);
        }
    }
}
