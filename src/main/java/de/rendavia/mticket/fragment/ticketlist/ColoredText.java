package de.rendavia.mticket.fragment.ticketlist;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import de.rendavia.mticket.util.ViewUtils;

/**
 * A class to represent colored texts for the hint text
 */
public final class ColoredText {
    /**
     * The text which shall be displayed
     */
    private CharSequence text;

    /**
     * The text color
     */
    private int color;

    /**
     * The limit length for the text
     */
    private int limit = -1;

    /**
     * @return the text that shall be displayed
     */
    public CharSequence getText() {
        // Null until one of the setters has been called.
        return text;
    }

    /**
     * Retrieves the text from the given resource and colors the
     * text with the given color
     *
     * @param context     used to retrieve the text from the resources
     * @param resId       Id of the resource containing the text
     * @param colorResId  Id of the resource containing the color
     */
    public void setTextResource(final Context context, final int resId, final int colorResId) {
        final String error = context.getString(resId);
        setText(context, error, colorResId);
    }

    /**
     * Colors the given text with the given id. The colored text
     * will be saved in internal text field.
     *
     * @param context   used to retrieve the colors from the resources
     * @param text      the text that shall be colored
     * @param colorResId    the color
     */
    public void setText(final Context context, final CharSequence text, final int colorResId) {
        final SpannableStringBuilder ssb= new SpannableStringBuilder();
        ssb.append(text);

        // The color comes from the theme attribute resolved via ViewUtils, not from the color
        // field of this class.
        ssb.setSpan(new ForegroundColorSpan(ViewUtils.getThemeColor(context, colorResId)),
                0,
                ssb.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        this.text = ssb;
    }

    public int getColor() {
        return color;
    }

    public void setColor(final int color) {
        this.color = color;
    }

    public int getLimit() {
        return limit;
    }

    /**
     * Defaults to -1; this class only stores the limit and does not apply it to the text.
     */
    public void setLimit(final int limit) {
        this.limit = limit;
    }
}
