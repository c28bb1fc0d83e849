package de.rendavia.mticket.util;

import android.view.HapticFeedbackConstants;
import android.view.View;

import de.rendavia.mticket.common.LogCat;

/**
 * Util class for delivering error Haptic feedback.
 */
public final class HapticFeedbackHandler {

    /**
     * Performs haptic feedback for informing the user that there occurred an error.
     *
     * @param view current view.
     */
    public static void performErrorHaptic(final View view) {

        if (view != null) {
            // FLAG_IGNORE_GLOBAL_SETTING makes it vibrate even when the user disabled haptic
            // feedback globally.
            view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
            LogCat.v("HapticFeedbackHandler", "performed haptic error feedback");
        }
    }
}
