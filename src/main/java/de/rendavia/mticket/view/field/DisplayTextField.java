/*
 * Shows a display-only form field built from a FormField's label and its content entries "text",
 * "html" and "additional_info". createHolder inflates the display layout, and bind fills it,
 * setting hasText and hasGraphic; updateLayout then reads those flags to choose which of label and
 * value to show and how to align the value. Later text arrives through setValue or updateHolder,
 * which also carries error messages. Click handling and JSON output go to an optional
 * ViewBehavior, so without one the field neither reacts nor writes anything.
 */
package de.rendavia.mticket.view.field;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import de.rendavia.gson.JsonElement;
import de.rendavia.gson.JsonObject;
import de.rendavia.gson.JsonPrimitive;
import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.model.product.FormField;
import de.rendavia.mticket.tracking.TrackerRegistry;
import de.rendavia.mticket.util.ViewUtils;
import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.behavior.ViewBehavior;
import de.rendavia.mticket.view.e.FieldView;
import de.rendavia.mticket.view.e.TextInputFieldView;
import de.tickeos.mobile.android.R;

public class DisplayTextField extends ViewType implements ViewListener {
    /**
     * Set true by bindText or setValue and not reset in this class; updateLayout reads it together
     * with hasGraphic.
     */
    protected boolean hasText;
    /**
     * Set true by bindGraphic when the label has at least one printable character according to
     * TextUtils.isGraphic.
     */
    protected boolean hasGraphic;
    /**
     * Optional delegate for clicks and JSON output; null until setBehavior is called.
     */
    private ViewBehavior behavior;

    public DisplayTextField(LayoutFieldView layoutField) {
        super(layoutField, true);
    }

    @Override
    protected FieldView createHolder(LayoutInflater inflater, FormField formField) {
        // Passing false leaves the inflated row unattached; getFieldView() only supplies the
        // layout parameters.
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.tickeos_layoutfield_display, getFieldView(), false);
        TextInputFieldView holder = new TextInputFieldView(view);
        bind(holder, formField);
        return holder;
    }

    /**
     * Order matters: updateLayout must run last because it reads the flags that the graphic and
     * text steps set.
     */
    protected final void bind(TextInputFieldView holder, FormField formField) {
        bindGraphic(holder, formField);
        bindText(holder, formField);
        bindAdditionalInfo(holder, formField);
        updateLayout(holder);
    }

    protected void bindGraphic(FieldView holder, FormField formField) {
        // A null or whitespace-only label leaves hasGraphic false and the label text untouched.
        if (formField.getLabel() != null && TextUtils.isGraphic(formField.getLabel())) {
            holder.setLabelText(formField.getLabel());
            hasGraphic = true;
        }
    }

    protected void bindText(FieldView holder, FormField formField) {
        // "text" is rendered as HTML when the definition's "html" flag is true, otherwise as plain
        // text; a missing or empty entry leaves hasText false.
        if (formField.getContent().has("text")) {
            JsonElement object = formField.getContent().get("text");
            if (!GsonHolder.isJsonEmpty(object)) {
                if (isHtml()) {
                    holder.setValueText(Html.fromHtml(object.getAsString()));
                } else {
                    holder.setValueText(object.getAsString());
                }
                hasText = true;
            }
        }
    }

    protected final void updateLayout(FieldView holder) {
        // Three cases: a label alone shows the label and hides the value; text alone hides the
        // label and left-aligns the value; both, or neither, show both and right-align the value.
        // For example, label "Zone" with text "A" sets both flags and right-aligns "A".
        if (hasGraphic && !hasText) {
            holder.setLabelVisibility(View.VISIBLE);
            holder.setValueVisibility(View.GONE);
        } else if (hasText && !hasGraphic) {
            holder.setLabelVisibility(View.GONE);
            holder.setValueVisibility(View.VISIBLE);
            holder.getValue().setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        } else {
            holder.setLabelVisibility(View.VISIBLE);
            holder.setValueVisibility(View.VISIBLE);
            holder.getValue().setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        }
    }

    @Override
    protected JsonElement getDefaultJson() {
        // Falls back to an empty JSON string when the definition has no usable "text", so the
        // result is never null.
        if (getFieldDefinition().getContent().has("text")) {
            JsonElement object = getFieldDefinition().getContent().get("text");
            if (!GsonHolder.isJsonEmpty(object)) {
                return object;
            }
        }
        return new JsonPrimitive("");
    }

    @Override
    public final void addToJson(JsonObject json, boolean ignoreErrors, boolean validateGroup) {
        // Without a behavior nothing is written into json.
        ViewBehavior behavior = getBehavior();
        LogCat.v("ViewTypeDisplayText", "putJsonValue behavior=" + behavior + " json= " + json + " ignoreLocalErrors= " + ignoreErrors + " saveFavourites=" + validateGroup);
        if (behavior != null) {
            behavior.putJsonValue(this, json, ignoreErrors, validateGroup);
        }
    }

    @Override
    protected void bindHolder(FieldView holder) {
        // Forwards to the behavior's onClick with this field; without a behavior it does nothing.
        ViewBehavior behavior = getBehavior();
        LogCat.v("ViewTypeDisplayText", "onViewClick behavior=" + behavior);
        if (behavior != null) {
            behavior.onClick(this);
        }

    }

    /**
     * Applied values are ignored, so a PatternVisibilityRule that hides this field with
     * applyValue(null) leaves its text as it was.
     */
    @Override
    public final void applyValue(@Nullable String value) {
        // Do nothing
    }

    @Override
    public final void setValue(String value) {
        // Set before updateHolder so that the updateLayout call inside it treats the field as
        // having text and shows the value row.
        hasText = true;
        updateHolder(getHolder(), value, 1);
    }

    /**
     * Reads the "html" flag from the field definition; a missing or empty flag means plain text.
     */
    private boolean isHtml() {
        if (getFieldDefinition().getContent().has("html")) {
            JsonElement isHtml = getFieldDefinition().getContent().get("html");
            if (!GsonHolder.isJsonEmpty(isHtml)) {
                return isHtml.getAsBoolean();
            }
        }
        return false;
    }

    // state 1 shows the text as value, state 2 shows it as error message
    @SuppressWarnings("deprecation")
    @Override
    protected final void updateHolder(FieldView holder, String text, int state) {
        // State 1 also resets the value colour to the theme's primary text colour, hides any
        // earlier error and re-runs updateLayout. State 2 leaves the value alone, and any other
        // state changes nothing.
        if (state == 1) {
            if (isHtml()) {
                holder.setValueText(Html.fromHtml(text));
            } else {
                holder.setValueText(text);
            }

            holder.setValueColor(ViewUtils.getThemeColor(getContext(), android.R.attr.textColorPrimary));
            holder.setErrorText(null);
            holder.setErrorVisibility(View.GONE);
            updateLayout(holder);
        } else if (state == 2) {
            holder.setErrorColor(ViewUtils.getThemeColor(getContext(), R.attr.tickeos_text_color_error));
            holder.setErrorText(text);
            holder.setErrorVisibility(View.VISIBLE);
        }
    }

    @Override
    public final boolean isFocusable() {
        return false;
    }

    @Override
    public final void setBehavior(ViewBehavior behavior) {
        LogCat.w("ViewTypeDisplayText", "setBehavior behavior=" + behavior);
        this.behavior = behavior;
    }

    @Nullable
    private ViewBehavior getBehavior() {
        LogCat.v("ViewTypeDisplayText", "getBehavior mBehavior=" + this.behavior);
        return behavior;
    }

    protected final void bindAdditionalInfo(FieldView holder, FormField formField) {
        // A non-empty "additional_info" reveals the info control. Its click opens a dialog that
        // reuses the display layout and renders the info as HTML in the label view.
        if (formField.getContent().has("additional_info")) {
            final JsonElement additionalInfo = formField.getContent().get("additional_info");
            if (!GsonHolder.isJsonEmpty(additionalInfo)) {
                holder.showAdditionalInfo();
                holder.getAdditionalInfo().setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        TrackerRegistry.getTracker().trackButtonEvent(getContext().getString(R.string.tickeos_tracking_product_button_additional_info));
                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        final View dialogView = inflater.inflate(R.layout.tickeos_layoutfield_display, null);
                        builder.setView(dialogView);
                        builder.setPositiveButton(R.string.dialog_set, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        AlertDialog dialog = builder.create();
                        dialog.show();
                        // The views are looked up only after show(), once the dialog has installed
                        // dialogView as its content.
                        TextView infoView = (TextView) dialog.findViewById(R.id.tickeos_layout_field_label);
                        infoView.setText(Html.fromHtml(additionalInfo.getAsString()));
                        // The reused layout's divider is hidden inside the dialog.
                        dialog.findViewById(R.id.tickeos_layout_field_divider).setVisibility(View.GONE);
                    }
                });
            }
        }
    }
}
