package de.rendavia.mticket.util;

import android.text.TextUtils;

/**
 * Utility class for checking text for printable characters
 */
public final class GraphicChecker
{
    /**
     * Verifies if provided charSequence is not null and it has printable characters
     *
     * @param charSequence
     *            sequence to check
     * @return true if charSequence is not null and it has printable characters
     */
    public static boolean isPrintable(final CharSequence charSequence)
    {
        // The null test comes first, so isGraphic is never called with null and null yields false.
        return charSequence != null && TextUtils.isGraphic(charSequence);
    }
}
