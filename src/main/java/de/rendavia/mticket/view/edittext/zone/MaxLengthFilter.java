package de.rendavia.mticket.view.edittext.zone;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Filter for an edittext input where maxLength is limited to this specific size.<br>
 * This filter will prevent input once maxLength is reached.
 * 
 */
public final class MaxLengthFilter implements InputFilter {
    private int maxLength;

    /**
     * @param maxLength The maximum length, 0 for unlimited length
     */
    public MaxLengthFilter(int maxLength) {
        this.maxLength = maxLength;
    }

    /**
     * This method is called when the buffer is going to replace the range dstart …​ dend of dest
     * with the new text from the range start …​ end of source. Return the CharSequence that you 
     * would like to have placed there instead, including an empty string if appropriate, or null 
     * to accept the original replacement.
     * 
     * @see android.text.InputFilter#filter(java.lang.CharSequence, int, int, android.text.Spanned, int, int)
     */
    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // a maximum length of 0 means unlimited length
        if (maxLength == 0) {
            return null;
        }

        // Check whether max length is reached
        int keep = maxLength - (dest.length() - (dend - dstart));
        if (keep <= 0) {
            return "";
        }
        if (keep >= end - start) {
            return null;
        }

        return source.subSequence(start, start + keep);
    }
}
