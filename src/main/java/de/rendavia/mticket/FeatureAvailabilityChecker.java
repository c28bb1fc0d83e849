package de.rendavia.mticket;

import android.content.Context;

import de.rendavia.mticket.customtabs.CustomTabsAccessor;
import de.tickeos.mobile.android.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Includes methods for checking if a given feature is available. This is done using a mapping
 * for given identifier that defines how to check the availability of the given feature.
 */
public class FeatureAvailabilityChecker {
    /** The context. Used for checking the feature support and resolving the reason text. */
    private final Context context;
    /** A cache of the evaluation results by feature. */
    private final Map<String, Integer> resultCache = new HashMap<>();
    /** Keeps the reason of the latest failed evaluation, 0 if there is none. */
    private int reasonResId;

    private static String tag = "j";

    /**
     * Creates a new instance for the specified context.
     *
     * @param context The context, the instance relates to.
     */
    public FeatureAvailabilityChecker(Context context) {
        this.context = context;
    }

    /**
     * Gives an evaluation to a required named feature with additional information.
     *
     * @param requiredFeatures A list of features the app needs enabled in order to properly operate.
     *                         If <code>null</code> it is evaluated fulfilled (allowed)!
     *
     * @return 0 if all features are available or no feature is given, otherwise the result of the
     * first unavailable feature: 1 if the app is too old, 2 if the Android version is too old,
     * 3 if the feature is not available.
     */
    public final int evaluate(final List<String> requiredFeatures) {
        // Cleared first so that getReasonText reflects only this call, including the null and
        // all-available cases.
        reasonResId = 0;
        if (requiredFeatures == null) {
            return 0;
        }
        // Features are checked in list order and the first unavailable one decides the result;
        // later entries are not evaluated.
        for (String featureVersion : requiredFeatures) {
            Integer result;

            result = resultCache.get(featureVersion);

            // Each feature is computed once per instance until clearCache; a changed browser setup
            // is not seen before then.
            if (result == null) {
                if ("browser".equals(featureVersion)) {
                    // Only this branch depends on the device; the others yield fixed results.
                    result = CustomTabsAccessor.getCustomTabsSupport(context);
                } else if ("magnes".equals(featureVersion)) {
                    // magnes is not filtered
                    result = 0;
                } else if ("MobilePay-AppSwitch-SDK".equals(featureVersion)) {
                    // In app feature is not supported
                    result = 3;
                } else if ("google_pay_card".equals(featureVersion)) {
                    result = 3;
                } else {
                    // Unknown features require a newer app version.
                    result = 1;
                }
                // Results of 0 are cached too, so an available feature is never rechecked.
                resultCache.put(featureVersion, result);
            }

            if (result == 1) {
                reasonResId = R.string.tickeos_payment_not_available_old_app;
                return result;
            } else if (result == 2) {
                reasonResId = R.string.tickeos_payment_not_available_old_android;
                return result;
            } else if (result == 3) {
                // The browser feature has its own message; every other unavailable feature shares
                // one generic text.
                if ("browser".equals(featureVersion)) {
                    reasonResId = CustomTabsAccessor.NOT_AVAILABLE_MESSAGE;
                } else {
                    reasonResId = R.string.tickeos_payment_not_available_feature;
                }
                return result;
            }
        }

        return 0;
    }

    /**
     * Returns the reason to display to the user why certain features are not supported.
     * It is <code>null</code> if the latest evaluation did not fail.
     *
     * @return The reason.
     */
    public final CharSequence getReasonText() {
        // Resolved on each call with the current context, so the text follows the active locale.
        return reasonResId == 0 ? null : context.getText(reasonResId);
    }

    /**
     * Removes all cached results.
     */
    public final void clearCache() {
        resultCache.clear();
    }
}
