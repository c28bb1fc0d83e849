package de.rendavia.mticket.risk;

import android.content.Context;

import androidx.annotation.Nullable;

import com.paypal.android.lib.riskcomponent.RiskComponent;
import com.paypal.android.lib.riskcomponent.SourceApp;

import de.rendavia.mticket.util.AppInfo;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class RiskManager {

    /**
     * Initializes the PayPal RiskComponent and sends the risk payload.
     * @param context - application context
     * @param riskPairingId - the risk pairing id, or null to use a random one
     */
    public static void initRiskComponent(final Context context,
                                         @Nullable final String riskPairingId) {
        final String sourceId = AppInfo.getVersionName(context);
        // Without a given id, every call sends a fresh random pairing id, so separate calls cannot
        // be correlated.
        final String pairingId = riskPairingId == null ? UUID.randomUUID().toString() : riskPairingId;
        final Map<String, Object> metadata = new HashMap<>(1);
        metadata.put("RISK_MANAGER_PAIRING_ID", pairingId);
        // init must run before sendRiskPayload, since both act on the same singleton instance.
        RiskComponent.getInstance().init(context, SourceApp.UNKNOWN, sourceId, metadata);
        RiskComponent.getInstance().sendRiskPayload();
    }
}
