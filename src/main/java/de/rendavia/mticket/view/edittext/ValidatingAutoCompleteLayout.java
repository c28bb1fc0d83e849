/*
 * Adds text validation to AutoCompleteLayout. While attached to a window, it watches the field's
 * text and reports each change to a ValidationListener as valid or invalid, using the subclass's
 * isValid rule.
 */
package de.rendavia.mticket.view.edittext;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;

public abstract class ValidatingAutoCompleteLayout
        extends AutoCompleteLayout
        implements TextWatcher {

    protected ValidationListener listener;

    public ValidatingAutoCompleteLayout(Context context) {
        super(context);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The watcher is added on attach and removed on detach, so text changes made while the
        // view is detached are not reported.
        this.getAutoCompleteView().addTextChangedListener(this);
    }

    @Override
    protected void onDetachedFromWindow()  {
        super.onDetachedFromWindow();
        this.getAutoCompleteView().removeTextChangedListener(this);
    }

    public final void setListener(ValidationListener listener) {
        this.listener = listener;
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        // With no listener, nothing is checked. Each change passes the whole current text to
        // isValid; for example, typing c after "ab" gives one callback with "abc".
        if (this.listener != null && charSequence != null) {
            if (this.isValid(charSequence)) {
                listener.onValid(charSequence.toString());
            } else {
                listener.onInvalid(charSequence.toString());
            }
        }
    }

    abstract protected boolean isValid(CharSequence text);

    @Override
    public void afterTextChanged(Editable editable) {
    }

    public interface ValidationListener {
        void onValid(String text);

        void onInvalid(String text);
    }
}
