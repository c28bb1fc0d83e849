/*
 * Stand-in for PayPal's risk component (Magnes), which is not served by any reachable registry.
 * Only the members that the library calls: it keeps the pairing id that init is given (or makes
 * one); the payload goes nowhere, as nothing leaves the device.
 */
package com.paypal.android.lib.riskcomponent;

import android.content.Context;

import java.util.Map;
import java.util.UUID;

public final class RiskComponent {
    private static final RiskComponent INSTANCE = new RiskComponent();

    private String pairingId;

    private RiskComponent() {
    }

    public static RiskComponent getInstance() {
        return INSTANCE;
    }

    /** Takes the pairing id from the metadata key the library sets, else a random one. */
    public synchronized void init(Context context, SourceApp sourceApp, String sourceAppVersion, Map<String, Object> metadata) {
        Object id = metadata == null ? null : metadata.get("RISK_MANAGER_PAIRING_ID");
        pairingId = id != null ? id.toString() : UUID.randomUUID().toString();
    }

    public void sendRiskPayload() {
    }

    /** The pairing id of the last init, or null before any. */
    public synchronized String getPairingID() {
        return pairingId;
    }
}
