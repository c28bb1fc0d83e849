package de.rendavia.mticket.util;

import android.app.Activity;
import android.view.WindowManager;

import de.rendavia.mticket.common.LogCat;

/**
 * Utility class for controlling of some window parameters, here whether the screen is kept on.
 */
public final class WindowFlags
{
    /**
     * Sets the flag on specified activity window that keeps the screen on while the window is visible.
     *
     * @param activity
     *            window of which will be manipulated
     */
    public static void keepScreenOn(final Activity activity)
    {
        if (activity != null)
        {
            // With the same value as both flags and mask, only the keep-screen-on bit is set, and
            // the window's other flags stay unchanged.
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        else
        {
            // A null activity is only logged. No exception is thrown and no window changes.
            LogCat.e("WindowManager", "Activity is null in Class.");
        }

    }

    /**
     * Clears the flag that keeps the screen on for the specified activity window.
     *
     * @param activity
     *            window of which will be manipulated
     */
    public static void allowScreenOff(final Activity activity)
    {
        if (activity != null)
        {
            // Clears only the keep-screen-on bit and leaves every other window flag as it is.
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        else
        {
            LogCat.e("WindowManager", "Activity is null in Class.");
        }
    }
}
