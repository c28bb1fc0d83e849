/*
 * An autocomplete text view that sets a fixed input type in each constructor. When a suggestion is
 * picked, it keeps the typed text and only logs the suggestion.
 */
package de.rendavia.mticket.view.edittext;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

import de.rendavia.mticket.common.LogCat;

public class EosAutoCompleteTextView extends AppCompatAutoCompleteTextView {

    public EosAutoCompleteTextView(Context context) {
        super(context);
        this.setInputType(8336);
    }

    public EosAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setInputType(8336);
    }

    public EosAutoCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.setInputType(8336);
    }

    @Override
    protected void replaceText(CharSequence text) {
        // The base implementation would replace the field's text with the chosen suggestion;
        // overriding it without calling super leaves the text as it was.
        LogCat.v("EosAutoCompleteTextView", "replaceText: " + text.toString());
    }

}
