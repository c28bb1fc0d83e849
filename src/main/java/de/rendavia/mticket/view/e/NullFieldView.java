/*
 * A field row with no views at all: every getter returns null and every overridden setter has an
 * empty body, so callers can drive a row that has nothing to show without null checks. The final
 * methods of FieldView are not overridden, but they reach only null getters and so change nothing,
 * except disableDivider, which still clears its flag.
 */
package de.rendavia.mticket.view.e;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public final class NullFieldView extends FieldView {

    public NullFieldView(ViewGroup container) {
        super(container);
    }

    @Override
    public View getErrorDivider() {
        return null;
    }

    @Override
    public View getDivider() {
        return null;
    }

    @Override
    public TextView getAdditionalInfo() {
        return null;
    }

    @Override
    public TextView getLabel() {
        return null;
    }

    @Override
    public TextView getValue() {
        return null;
    }

    @Override
    public TextView getDescription() {
        return null;
    }

    @Override
    public TextView getCorrection() {
        return null;
    }

    @Override
    public TextView getError() {
        return null;
    }

    /**
     * These empty overrides also skip the base class work, such as setValueText hiding the error,
     * though with null getters that work would change nothing anyway.
     */
    @Override
    public void setValueVisibility(int visibility) {
    }

    @Override
    public void setValueText(CharSequence value) {
    }

    @Override
    public void setValueColor(int color) {
    }

    @Override
    public void setLabelText(CharSequence label) {
    }

    @Override
    public void setLabelVisibility(int visibility) {
    }

    @Override
    public void setLabelColor(int color) {
    }

    @Override
    public void setErrorText(CharSequence error) {
    }

    @Override
    public void setErrorVisibility(int visibility) {
    }

    @Override
    public void setErrorColor(int color) {
    }

    @Override
    public void setDescriptionText(CharSequence description) {
    }

    @Override
    public void setDescriptionVisibility(int visibility) {
    }

    @Override
    public void setCorrectionText(CharSequence text) {
    }

    @Override
    public void setCorrectionVisibility(int visibility) {
    }
}
