package de.rendavia.mticket.library;

import android.content.Context;

import de.rendavia.mticket.monitor.SessionMonitor;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * This class checks the SDK availability by loading the specific SDK classes.
 */
public final class SdkAvailability {

    /**
     * The map with all SDK class names.
     */
    public static final Map<String, String> sdkClassNames = new LinkedHashMap<>();

    /**
     * Always init the class name map with these classes.
     */
    static {
        // Insertion order of this LinkedHashMap is the order of the lines in the status report, so
        // new entries appear last.
        sdkClassNames.put("Matomo", "org.matomo.sdk.Matomo");
        sdkClassNames.put("card.io", "io.card.payment.CardIOActivity");
        sdkClassNames.put("Paypal Magnes", "com.paypal.android.lib.riskcomponent.RiskComponent");
        sdkClassNames.put("MobilePay", "dk.mobilepay.sdk.MobilePay");
        sdkClassNames.put("Barcode Scanner", "com.journeyapps.barcodescanner.CameraPreview");
        sdkClassNames.put("Secure Ticketing", "com.gide.android.smt.SmtController");
        sdkClassNames.put("Google Pay", "com.google.android.gms.wallet.PaymentDataRequest");
    }

    /**
     * Gives the report about the SDK availability.
     *
     * @return the status string about the sdk status
     */
    public static String buildStatusReport(final Context context) {
        final StringBuilder sb = new StringBuilder();

        // Each SDK gets its own line, starting with a newline, so the report begins with an empty
        // line and an empty map yields an empty string.
        for (final Map.Entry<String, String> entry : sdkClassNames.entrySet()) {
            sb.append("\n").append(entry.getKey()).append(" ");
            final boolean available = isClassAvailable(entry.getValue());
            if (available) {
                // Only available SDKs are asked for extra info, so getSpecialInfo never runs for a
                // missing class.
                sb.append("\u2714").append(" ").append(getSpecialInfo(context, entry.getKey()));
            }
            else {
                sb.append("\u274c");
            }
        }
        return sb.toString();
    }

    /**
     * Returns additional information for an available SDK.
     * Paypal Magnes: the SDK version.
     * Secure Ticketing: the session monitor is accessed and a cross mark is returned.
     * All other SDKs get no additional string.
     *
     * @param key the sdk info key
     * @return the corresponding value as string
     */
    private static String getSpecialInfo(final Context context, final String key) {
        final StringBuilder sb = new StringBuilder();
        // Keys not matched here, such as "Barcode Scanner" or "Google Pay", also fall through and
        // return an empty string.
        if ("Matomo".equals(key) || "card.io".equals(key)) {
            // no additional information
        }
        else if ("Paypal Magnes".equals(key)) {
            sb.append("3.5.4.release");
        }
        else if ("MobilePay".equals(key)) {
            // no additional information
        }
        else if ("Secure Ticketing".equals(key)) {
            // Called only for its side effect of obtaining the instance; the return value is
            // discarded and the mark is appended regardless.
            SessionMonitor.getInstance(context);
            sb.append("\u2718");
        }
        return sb.toString();
    }

    /**
     * Check if the class for an SDK is available by class name.
     *
     * @param className a string with the class name
     * @return a boolean to check if the SDK is available
     */
    public static boolean isClassAvailable(final String className) {
        boolean available = false;
        try {
            // Class.forName also runs static initializers, so a present class may still fail with
            // a linkage error; both outcomes count as unavailable.
            Class.forName(className);
            available = true;
        }
        catch (final ClassNotFoundException availabilityIsFalse) {
        }
        catch (final UnsatisfiedLinkError | NoClassDefFoundError ignored) {

        }

        return available;
    }
}
