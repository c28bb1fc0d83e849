/*
 * Stand-in for PayPal's risk component (Magnes), which is not served by any reachable registry:
 * the kind of app that sends the risk payload. Only the constant the library uses.
 */
package com.paypal.android.lib.riskcomponent;

public enum SourceApp {
    UNKNOWN
}
