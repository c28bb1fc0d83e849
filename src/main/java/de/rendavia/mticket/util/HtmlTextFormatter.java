package de.rendavia.mticket.util;

import android.graphics.Typeface;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.style.ClickableSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.view.View;

import de.rendavia.mticket.TickeosActivity;
import de.rendavia.mticket.fragment.web.information.ViewInformationFragment;

/**
 * Helper class for the html text preparation for purposes of displaying it in the TextView.
 */
public final class HtmlTextFormatter
{
    /**
     * Cached styles.
     */
    public static final RelativeSizeSpan LARGE_SIZE = new RelativeSizeSpan(1.2f);
    public static final RelativeSizeSpan LARGER_SIZE = new RelativeSizeSpan(1.4f);
    public static final RelativeSizeSpan SMALL_SIZE = new RelativeSizeSpan(0.9f);
    public static final RelativeSizeSpan SMALLEST_SIZE = new RelativeSizeSpan(0.7f);
    public static final StyleSpan ITALIC_STYLE = new StyleSpan(Typeface.ITALIC);

    /**
     * Method that clears the spannable of styles and content
     *
     * @param spannable
     *            the spannable to be cleared
     *
     * @return spannable
     */
    public static SpannableStringBuilder clearSpannable(final SpannableStringBuilder spannable)
    {
        // Spans and text are both removed, and the same instance is returned so calls can be
        // chained.
        spannable.clearSpans();
        spannable.clear();

        return spannable;
    }

    /**
     * Method that converts html text to spans and replaces the a href links with clickable spans, which open the link in a
     * {@link ViewInformationFragment}.
     *
     * @param activity
     *            the context
     * @param html
     *            the html text we want to properly include our links
     * @return SpannableStringBuilder containing spans of clickable links
     */
    public static SpannableStringBuilder fromHtmlWithLinks(final TickeosActivity activity, final String html)
    {
        // The whole HTML text is converted once; its link spans are then swapped in place for
        // clickable ones.
        final CharSequence sequence = Html.fromHtml(html);
        final SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);

        final URLSpan[] urls = strBuilder.getSpans(0, sequence.length(), URLSpan.class);

        for (final URLSpan span : urls)
        {
            // Position and flags are read before removeSpan, because a removed span no longer has
            // a position in the builder.
            final int start = strBuilder.getSpanStart(span);
            final int end = strBuilder.getSpanEnd(span);
            final int flags = strBuilder.getSpanFlags(span);
            final ClickableSpan clickable = new ClickableSpan()
            { // NOCS
                @Override
                public void onClick(final View view)
                {
                    // The URL is read from the original span at click time; the span object still
                    // holds it after being removed from the builder.
                    final String url = span.getURL();
                    final ViewInformationFragment infoFragment = new ViewInformationFragment(url, "", (byte) 0);
                    activity.getEosFragmentManager().showFragment(infoFragment, "BaseWebFragment");
                }
            };
            // The clickable span takes the exact range and flags of the link it replaces, so the
            // text and its other styles stay as they are.
            strBuilder.setSpan(clickable, start, end, flags);
            strBuilder.removeSpan(span);
        }
        return strBuilder;
    }
}
