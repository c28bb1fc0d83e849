package de.rendavia.mticket.view.edittext.zone;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Filter for an edittext input to limit input to a specific characterset.<br>
 * Configurable features: letters, numbers, alphanumeric<br>
 * 
 * 
 */
public final class CharacterSetFilter implements InputFilter {
    private ZoneEditText.CharacterSet charset;

    /**
     * Use {@link ZoneEditText.CharacterSet#fromString(String)} if you would like to specify 
     * the character set by a String.
     * 
     * @param charset The character set to limit the input to
     */
    public CharacterSetFilter(ZoneEditText.CharacterSet charset) {
        this.charset = charset;
    }

    /**
     * This method is called when the buffer is going to replace the range dstart …​ dend of dest
     * with the new text from the range start …​ end of source. Return the CharSequence that you 
     * would like to have placed there instead, including an empty string if appropriate, or null 
     * to accept the original replacement. Be careful when returning null, because the same source 
     * can be applied multiple times to different spans and do different transformations!
     * 
     * @see android.text.InputFilter#filter(java.lang.CharSequence, int, int, android.text.Spanned, int, int)
     */
    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        switch (charset) {
            case LETTERS:
                // check for only letters within the input
                for (int i = start; i < end; i++) {
                    // Character.isLetter accepts any Unicode letter, not only ASCII.
                    if (!Character.isLetter(source.charAt(i))) {
                        return "";
                    }
                }
                break;
            case NUMERIC:
                // check for only numbers within the input
                for (int i = start; i < end; i++) {
                    // Character.isDigit accepts any Unicode digit, not only 0 to 9.
                    if (!Character.isDigit(source.charAt(i))) {
                        return "";
                    }
                }
                break;
            case ALPHANUMERIC:
                //$FALL-THROUGH$
            default:
                // there is no filter - any input can be used 
                break;
        }
        return null;
    }
}
