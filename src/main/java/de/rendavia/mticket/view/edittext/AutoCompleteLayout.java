/*
 * Inflates an autocomplete text field and a hidden progress bar into itself and serves as dialog
 * content for DialogFieldView. Callers read and write the field through this layout. If a window
 * has been set with setWindow, focusing the field asks that window to keep the soft keyboard shown
 * and to resize for it.
 */
package de.rendavia.mticket.view.edittext;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AutoCompleteTextView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import de.rendavia.mticket.view.field.DialogFieldView;
import de.tickeos.mobile.android.R;

public class AutoCompleteLayout
        extends RelativeLayout
        implements View.OnFocusChangeListener, DialogFieldView.DialogContent {

    private Window window;
    private EosAutoCompleteTextView autoCompleteView;
    private ProgressBar progressBar;


    public AutoCompleteLayout(Context context) {
        super(context);

        LayoutInflater.from(getContext()).inflate(R.layout.tickeos_autocomplete, this, true);

        this.progressBar = (ProgressBar) findViewById(R.id.tickeos_dialog_progress);
        // The progress bar starts hidden, and nothing in this class shows it again.
        this.progressBar.setVisibility(View.GONE);
        this.autoCompleteView = (EosAutoCompleteTextView) findViewById(R.id.tickeos_autocomplete_view);
        this.autoCompleteView.setOnFocusChangeListener(this);
    }

    public final void setInputType(int inputType) {
        this.getAutoCompleteView().setInputType(inputType);
    }

    @Override
    public final void setError(String errorMsg) {
        // The message is written as the field's text, replacing what was typed, and the cursor
        // moves to its end.
        this.getAutoCompleteView().setText(errorMsg);
        this.getAutoCompleteView().setSelection(this.getAutoCompleteView().getText().length());
    }

    public final String getText() {
        return this.getAutoCompleteView().getText().toString();
    }

    public final void setWindow(Window window) {
        this.window = window;
    }

    public final AutoCompleteTextView getAutoCompleteView() {
        return this.autoCompleteView;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // A focus loss, or a window that was never set, leaves the mode unchanged; otherwise the
        // mode keeps the keyboard visible and resizes the window.
        if (hasFocus && this.window != null) {
            this.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    public final void setHint(String hint) {
        this.autoCompleteView.setHint(hint);
    }

    @Override
    public final void focus() {
        // Only moves the cursor to the end of the current text; it does not request focus.
        this.autoCompleteView.setSelection(this.autoCompleteView.getText().length());
    }

    @Override
    public final View getView() {
        return this;
    }
}
