package de.rendavia.mticket.view.edittext.zone;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;

import de.rendavia.mticket.view.edittext.ValidatingAutoCompleteLayout;
import de.tickeos.mobile.android.R;

/**
 * Represents a text-view to present and collect input zone data.
 * <p/>
 * It is a single entry of a multi-entry zone editor.
 */
public final class ZoneEditText extends ValidatingAutoCompleteLayout {

    private int minLength = 0;
    private int maxLength = 0;
    private CharacterSet charType = CharacterSet.ALPHANUMERIC;

    /**
     * Contains the possible character sets for a ZoneEditText entry
     */
    public enum CharacterSet {
        LETTERS, NUMERIC, ALPHANUMERIC;

        public static CharacterSet fromString(String cs) {
            try {
                // Any failure, including a null or unknown name, falls back to ALPHANUMERIC.
                return valueOf(cs.toUpperCase());
            } catch (Exception e) {
                return ALPHANUMERIC;
            }
        }
    }

    public ZoneEditText(Context context) {
        super(context);
    }

    /**
     * Configures the input behaviour for the entry.
     *
     * @param min Minimum length of the FormField
     * @param max Maximum length of the FormField
     * @param cs  The Character Set to configure
     */
    public void configure(int min, int max, String cs) {
        minLength = min;
        maxLength = max;
        charType = CharacterSet.fromString(cs);

        switch (charType) {
            case NUMERIC:
                this.setInputType(InputType.TYPE_CLASS_NUMBER);
                break;
            case LETTERS:
                // The text class is set with a capitals flag for letter input.
                this.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
                break;
            case ALPHANUMERIC:
            default:
                // no restriction
        }

        // The filters run in this order: a character-set rejection empties the insertion before
        // the length check sees it.
        InputFilter[] filterArray = new InputFilter[2];
        filterArray[0] = new CharacterSetFilter(charType);
        filterArray[1] = new MaxLengthFilter(maxLength);
        getAutoCompleteView().setFilters(filterArray);
    }

    /**
     * Shows the hint that an entry is an optional entry
     */
    public void showOptionalHint() {
        setHint(getContext().getString(R.string.optional_value));
    }

    @Override protected boolean isValid(final CharSequence text) {
        // A maxLength of 0 makes any non-empty text invalid here, while the compound view treats 0
        // as unlimited.
        return text.length() <= maxLength && text.length() >= minLength;
    }
}
