package de.rendavia.mticket.buyticket;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;

/** Taps on what a screen shows, as a user would: the shown text's nearest clickable view. */
public final class Screens {

    private Screens() {
    }

    /** The shown text view under root whose text is text, or null. */
    public static TextView find(View root, String text) {
        // The search is depth-first, and the first match in child order wins. contentEquals
        // compares against any CharSequence, including spanned text.
        if (root instanceof TextView && root.isShown() && text.contentEquals(((TextView) root).getText())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Clicks the nearest clickable view that holds the shown text; false when none shows it. */
    public static boolean tap(View root, String text) {
        View view = find(root, text);
        // The walk climbs to the first clickable ancestor. It stops with false once the parent is
        // no longer a View.
        while (view != null && !view.isClickable()) {
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        return view != null && view.performClick();
    }

    /** The view the user taps for the shown text: its nearest one with a click listener; null when none shows it. */
    public static View tappable(View root, String text) {
        View view = find(root, text);
        // This stops at the first ancestor with a click listener, which may lie above a view that
        // is merely clickable.
        while (view != null && !view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** Adds the shown edit texts under view to out, in screen order; returns out. */
    public static List<EditText> edits(View view, List<EditText> out) {
        if (view instanceof EditText && view.isShown()) {
            out.add((EditText) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                edits(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }
}
