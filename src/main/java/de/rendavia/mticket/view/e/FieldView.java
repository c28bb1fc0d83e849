/*
 * Drives a row of views inside one container through a fixed set of setters for label, value,
 * description, correction, error and divider. Subclasses supply each part through an abstract
 * getter and may return null for parts their layout lacks. Every setter checks for null and then
 * does nothing. The error and divider setters share the dividerEnabled flag, which decides whether
 * showing an error also swaps out the plain divider.
 */
package de.rendavia.mticket.view.e;

import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

public abstract class FieldView {

    private final ViewGroup container;
    /**
     * While this is true, setErrorVisibility shows the plain divider only when the error is not
     * visible; disableDivider clears it for good.
     */
    private boolean dividerEnabled = true;

    public FieldView (ViewGroup container) {
        this.container = container;
    }

    public final ViewGroup getContainer() {
        return this.container;
    }

    public abstract TextView getValue();

    public abstract TextView getLabel();

    public abstract TextView getAdditionalInfo();

    public void setErrorText(CharSequence error) {
        if (this.getError() != null) {
            this.getError().setText(error);
        }
    }

    public abstract TextView getDescription();

    public abstract TextView getCorrection();

    public abstract TextView getError();

    public abstract View getErrorDivider();

    public abstract View getDivider();

    public void setErrorColor(int color) {
        if (this.getError() != null) {
            this.getError().setTextColor(color);
        }

        if (this.getErrorDivider() != null) {
            this.getErrorDivider().setBackgroundColor(color);
        }
    }

    public void setErrorVisibility(int visibility) {
        if (this.getError() != null) {
            this.getError().setVisibility(visibility);
        }

        if (this.getErrorDivider() != null) {
            this.getErrorDivider().setVisibility(visibility);
        }

        // Only VISIBLE counts as shown. Passing VISIBLE sets the divider to GONE, and passing
        // INVISIBLE or GONE sets it to VISIBLE, so the error line and the plain divider never
        // appear together.
        if (this.getDivider()!= null && this.dividerEnabled) {
            if (visibility == View.VISIBLE) {
                this.getDivider().setVisibility(View.GONE);
            } else {
                this.getDivider().setVisibility(View.VISIBLE);
            }
        }
    }

    public void setLabelText(CharSequence label) {
        if (this.getLabel() != null) {
            this.getLabel().setText(label);
        }
    }

    public void setLabelColor(int color) {
        if (this.getLabel() != null) {
            this.getLabel().setTextColor(color);
        }
    }

    public void setLabelVisibility(int visibility) {
        if (this.getLabel() != null) {
            this.getLabel().setVisibility(visibility);
        }
    }

    public void setValueText(CharSequence value) {
        // Writing a value first hides any error shown, so a new value clears stale error text from
        // view, even when the subclass has no value view.
        this.setErrorVisibility(View.GONE);

        if (this.getValue() != null) {
            this.getValue().setText(value);
        }
    }

    public void setValueColor(int color) {
        if (this.getValue() != null) {
            this.getValue().setTextColor(color);
        }
    }

    public void setValueVisibility(int visibility) {
        if (this.getValue() != null) {
            this.getValue().setVisibility(visibility);
        }
    }

    public final void showAdditionalInfo() {
        if (this.getAdditionalInfo() != null) {
            this.getAdditionalInfo().setVisibility(View.VISIBLE);
        }
    }

    public void setDescriptionText(CharSequence description) {
        if (this.getDescription() != null) {
            this.getDescription().setText(description);
        }
    }

    public void setDescriptionVisibility(int visibility) {
        if (this.getDescription() != null) {
            this.getDescription().setVisibility(visibility);
        }
    }

    public void setCorrectionText(CharSequence text) {
        if (this.getCorrection() != null) {
            this.getCorrection().setText(text);
        }
    }

    public void setCorrectionVisibility(int visibility) {
        if (this.getCorrection() != null) {
            this.getCorrection().setVisibility(visibility);
        }
    }

    public final void setValueInputType(int type) {
        if (this.getValue() != null) {
            this.getValue().setInputType(type);
        }
    }

    public final void setValueEditorActionListener(TextView.OnEditorActionListener listener) {
        if (this.getValue() != null) {
            // The keyboard action is set to Next before the listener is attached, so the listener
            // receives that action id when the user presses the key.
            this.getValue().setImeOptions(EditorInfo.IME_ACTION_NEXT);
            this.getValue().setOnEditorActionListener(listener);
        }
    }

    public final void disableDivider() {
        this.dividerEnabled = false;
    }

    /**
     * INVISIBLE keeps the divider's space in the layout, unlike the GONE used when an error shows.
     * A later setErrorVisibility call can make it visible again unless disableDivider was called.
     */
    public final void hideDivider() {
        if (this.getDivider() != null) {
            this.getDivider().setVisibility(View.INVISIBLE);
        }
    }
}
