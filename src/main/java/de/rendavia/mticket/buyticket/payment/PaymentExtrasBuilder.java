/*
 * Fills a caller-supplied string map with extra request values that a payment method asks for
 * through fields in its layout blocks. Each key is looked up with ConsentUtils.findConsent, and
 * only keys found there are written: browser callback URIs generated by the activity, a pairing ID
 * from the PayPal risk component, and a Google Pay step.
 */
package de.rendavia.mticket.buyticket.payment;

import android.net.Uri;

import com.paypal.android.lib.riskcomponent.RiskComponent;

import de.rendavia.gson.JsonElement;
import de.rendavia.gson.JsonNull;
import de.rendavia.mticket.FragmentRequestRegistry;
import de.rendavia.mticket.TickeosActivity;
import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.consent.ConsentUtils;
import de.rendavia.mticket.googlepay.GooglePayHack;
import de.rendavia.mticket.model.payment.PaymentMethod;
import de.rendavia.mticket.model.product.FormField;
import de.rendavia.mticket.risk.RiskManager;

import java.util.Map;

/**
 * Builds a map of parameters that the backend may require before pay/reservate calls.
 */
public final class PaymentExtrasBuilder {

    public static void addPaymentExtras(TickeosActivity activity, PaymentMethod paymentMethod, Map<String, String> extras) {

        // A null activity is rejected with an exception, while a null payment method returns early
        // and leaves the map untouched.
        if (activity == null)
            throw new IllegalArgumentException("activity == null");
        if (paymentMethod == null)
            return;

        FormField doneUrlField = ConsentUtils.findConsent(paymentMethod.getLayoutBlocks(), "done_url");
        FormField cancelUrlField = ConsentUtils.findConsent(paymentMethod.getLayoutBlocks(), "cancel_url");
        // One URI pair is generated only when at least one callback field is requested, and both
        // values are taken from that same pair.
        if (doneUrlField != null || cancelUrlField != null) {
            FragmentRequestRegistry.BrowserCallbackUris urisPair = activity.generateUriPair();
            if (doneUrlField != null) {
                Uri uriDoneScheme = urisPair.getDoneUri();
                extras.put("done_url", uriDoneScheme.toString());
            }
            if (cancelUrlField != null) {
                Uri uriCancelScheme = urisPair.getCancelUri();
                extras.put("cancel_url", uriCancelScheme.toString());
            }
        }
        if (ConsentUtils.findConsent(paymentMethod.getLayoutBlocks(), "magnes_guid") != null) {
            // The risk component is initialised with this activity before its shared instance is
            // asked for the pairing ID.
            RiskManager.initRiskComponent(activity, null);
            extras.put("magnes_guid", RiskComponent.getInstance().getPairingID());
        }
        if (ConsentUtils.findConsent(paymentMethod.getLayoutBlocks(), "google_pay_payment_data") != null) {
            GooglePayHack.prepare();
            JsonElement tokenElement = JsonNull.INSTANCE;
            if (tokenElement != null && !tokenElement.isJsonNull())
                extras.put("google_pay_payment_data", GsonHolder.getGson().toJson(tokenElement));
        }

    }


}
