package de.rendavia.mticket.util;

import android.app.Activity;
import android.view.WindowManager;

import de.rendavia.mticket.common.LogCat;

/**
 * Utility class for controlling of some window parameters, here whether the window receives touch events.
 */
public final class WindowFlags
{
    /**
     * Sets the flag on specified activity window that makes the window ignore touch events.
     *
     * @param activity
     *            window of which will be manipulated
     */
    public static void keepScreenOn(final Activity activity)
    {
        if (activity != null)
        {
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
        else
        {
            LogCat.e("WindowManager", "Activity is null in Class.");
        }

    }

    /**
     * Clears the flag that makes the specified activity window ignore touch events.
     *
     * @param activity
     *            window of which will be manipulated
     */
    public static void allowScreenOff(final Activity activity)
    {
        if (activity != null)
        {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
        else
        {
            LogCat.e("WindowManager", "Activity is null in Class.");
        }
    }
}
