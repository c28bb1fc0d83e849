/*
 * Shows a field only while a linked field's current value contains a match for a regex. The linked
 * field is looked up by key in the same block once, at construction, and this rule registers as
 * its listener. If no field has that key, or its value is null, the target stays hidden. isVisible
 * applies the result to the view and clears the target via applyValue(null) when it is hidden.
 */
package de.rendavia.mticket.view.fields.choice;

import android.view.View;

import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.field.ViewType;

import java.util.regex.Pattern;

public final class PatternVisibilityRule extends VisibilityRule implements LayoutFieldView.FieldListener {

    private Pattern pattern;
    private String fieldKey;
    private LayoutFieldView linkedField;

    public PatternVisibilityRule(ViewType field, Pattern pattern, String fieldKey) {
        super(field);
        this.pattern = pattern;
        this.fieldKey = fieldKey;

        this.linkedField = getField().getFieldView().getBlock().findField(this.fieldKey);
        if (linkedField != null) {
            linkedField.addListener(this);
        }
    }

    @Override
    public final boolean isVisible() {
        int visibility = View.GONE;
        if (linkedField != null) {
            String value = linkedField.getViewType().getCurrentValue(false);
            if (value != null) {
                // find() matches anywhere in the value, so pattern "1" against "210" shows the
                // field.
                if (pattern.matcher(value).find()) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.GONE;
                }
            }

        }
        getField().getView().setVisibility(visibility);
        if (visibility == View.GONE) {
            getField().applyValue(null);
        }
        return visibility == View.VISIBLE;
    }

    @Override
    public final void onFieldChanged(LayoutFieldView layoutField) {
        getField().isShown();
        getField().validate(true, null);
    }

}
