/*
 * Builds the view for one form block. It inflates a container layout chosen by the active backend,
 * falling back to a default one, and creates views for the block's supported fields. It then adds
 * an optional hint and headline and calls onShown on every field. The block listens to its own
 * fields, so each field change reruns refreshFieldStates, which shows the dividers of visible
 * fields and hides the last one's. The container must exist before createFields adds fields, and
 * fields must be created before the headline check and initFields use them.
 */
package de.rendavia.mticket.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;

import de.rendavia.mticket.BaseFragment;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.model.product.FormField;
import de.rendavia.mticket.model.product.LayoutForm;
import de.rendavia.mticket.util.ResourceUtils;
import de.rendavia.mticket.view.field.FieldValueListener;
import de.rendavia.mticket.view.e.FieldView;
import de.rendavia.mticket.view.layouts.DividedLinearLayout;
import de.tickeos.mobile.android.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A single block of a form. In form blocks the {@link LayoutFieldView fields} are grouped and get
 * different headers and styles.
 *
 * @see LayoutForm
 */
public final class LayoutBlockView extends LinearLayout implements LayoutFieldView.FieldListener {
    /**
     * Receives the field views and the hint, and the headline when no headLine frame exists.
     */
    private final DividedLinearLayout fieldArea;
    private LayoutForm block;
    private BaseFragment activity;
    /**
     * Stays null until createFields runs, so the methods that may run earlier check for null.
     */
    private ArrayList<LayoutFieldView> fields = null;
    /**
     * Holds the last field whose view type is a FieldValueListener, even one whose view was not
     * added as unsupported.
     */
    private FieldValueListener subproductField = null;
    /**
     * Null when the inflated layout has no view with that id; the headline then goes to the top of
     * fieldArea.
     */
    private FrameLayout headLine;

    public LayoutBlockView(@NonNull final Context context, @NonNull LayoutForm block, final BaseFragment activity, final boolean useNoBackground) {
        super(context);

        this.block = block;
        this.activity = activity;

        // A new view has no layout parameters yet, so new ones are made; width and height are
        // forced either way.
        LinearLayout.LayoutParams blockParams = (LayoutParams) getLayoutParams();
        if (blockParams == null) {
            blockParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        }
        blockParams.width = LayoutParams.MATCH_PARENT;
        blockParams.height = LayoutParams.WRAP_CONTENT;
        this.setLayoutParams(blockParams);
        this.setClipToPadding(false);
        // Without background the backend layout name with "_no_bg" is used; the inflated root
        // itself is the field area and the headline frame is hidden.
        if (useNoBackground) {
            String backend = BackendManager.getActiveBackend().getLayoutName();
            int mBackendLayoutResource = ResourceUtils.getResourceId(getResources(), backend + "_no_bg", "layout");
            // A resource id of 0 is treated as not found and replaced by the default layout.
            if (mBackendLayoutResource == 0) {
                mBackendLayoutResource = ResourceUtils.getResourceId(getResources(), "tickeos_layoutblock_default_no_bg", "layout");
            }

            DividedLinearLayout layout = (DividedLinearLayout) LayoutInflater.from(context).inflate(mBackendLayoutResource, null, false);
            fieldArea = layout;
            fieldArea.setDividerViewId(R.id.tickeos_layout_field_divider);
            fieldArea.applyNoBackgroundStyle();
            fieldArea.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
            headLine = layout.findViewById(R.id.tickeos_layoutblock_headLine);
            headLine.setVisibility(GONE);
            addView(layout);
        } else {
            // With background, the root layout wraps a separate inflation area that receives the
            // fields.
            String mBackendString = BackendManager.getActiveBackend().getLayoutName();
            int mBackendLayoutResource = ResourceUtils.getResourceId(getResources(), mBackendString, "layout");
            if (mBackendLayoutResource == 0) {
                mBackendLayoutResource = ResourceUtils.getResourceId(getResources(), "tickeos_layoutblock_default", "layout");
            }
            LinearLayout layout = (LinearLayout) LayoutInflater.from(context).inflate(mBackendLayoutResource, null, false);
            // Set the required layout parameters
            layout.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
            fieldArea = layout.findViewById(R.id.tickeos_layoutblock_inflation_area);
            fieldArea.setDividerViewId(R.id.tickeos_layout_field_divider);
            headLine = layout.findViewById(R.id.tickeos_layoutblock_headLine);
            addView(layout);
        }

        // Create the fields configured for this block
        createFields(context, block);

        // Check if hint is enabled
        String hint = this.block.getHint();
        // The hint is added after the fields, so it sits below them.
        if (this.block.hasHint()) {
            TextView hintView = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.tickeos_layoutblock_default_hint, this, false);
            hintView.setText(hint);
            fieldArea.addView(hintView);
        }

        // Check if headline is enabled
        if (this.block.hasHeadline() || hasActiveSubproducts()) {
            if (this.block.hasHeadline()) {
                String backend = BackendManager.getActiveBackend().getLayoutName();
                int mBackendHeadlineLayout = ResourceUtils.getResourceId(getResources(), backend + "_headline", "layout");
                if (mBackendHeadlineLayout == 0) {
                    mBackendHeadlineLayout = ResourceUtils.getResourceId(getResources(), "tickeos_layoutblock_default_headline", "layout");
                }
                AppCompatTextView headlineView = (AppCompatTextView) LayoutInflater.from(context).inflate(mBackendHeadlineLayout, null, false);
                headlineView.setText(block.getHeadline());
                // Index 0 puts the headline above the fields and the hint.
                if (headLine != null) {
                    headLine.addView(headlineView, 0);
                } else {
                    fieldArea.addView(headlineView, 0);
                }
            }
        }

        // Init all fields before the first usage
        initFields();
    }

    /**
     * @return Returns true, if this block contains subproducts, that are currently visible.
     */
    public final boolean hasActiveSubproducts() {
        // Returns true when any field has a view whose condition is met; false before fields
        // exist.
        if (fields == null) {
            return false;
        }
        for (LayoutFieldView fieldComponent : fields) {
            if (fieldComponent.hasView() && fieldComponent.getViewType().isConditionMet()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Creates and adds all configured {@link LayoutFieldView fields} of the block according the given arguments.
     *
     * @param context the context.
     * @param fo      the configuration of the block.
     */
    private void createFields(@NonNull final Context context, LayoutForm fo) {
        fields = new ArrayList<>(fo.getFields().size());
        // Null entries are skipped; a field whose view type is unsupported is neither listened to
        // nor added, but can still become subproductField.
        for (FormField formField : block.getFields()) {
            if (formField != null) {
                LayoutFieldView fieldComponent = new LayoutFieldView(context, activity, formField, this);
                if (fieldComponent.getViewType().isSupported()) {
                    // Makes each change in this field call onFieldChanged and so
                    // refreshFieldStates.
                    fieldComponent.addListener(this);
                    fields.add(fieldComponent);

                    fieldArea.addView(fieldComponent);
                }
                if (fieldComponent.getViewType() instanceof FieldValueListener) {
                    subproductField = (FieldValueListener) fieldComponent.getViewType();
                }
            }
        }
        // Refreshes once, after all fields are in place.
        refreshFieldStates();
    }

    /**
     * Fields without a holder are skipped. A shown, VISIBLE field gets a visible divider and
     * becomes the last visible one; visible error dividers are hidden. E.g. with A visible, B
     * hidden and C visible, A and C get dividers, then C's is disabled, so only A's line remains.
     */
    public final void refreshFieldStates() {
        int lastVisibleIndex = -1;
        for (LayoutFieldView fieldComponent : fields) {
            if (fieldComponent.getViewType().getHolder() != null) {
                if (fieldComponent.getViewType().isShown() && fieldComponent.getVisibility() == View.VISIBLE) {
                    FieldView holder = fieldComponent.getViewType().getHolder();
                    if (holder.getDivider() != null) {
                        holder.getDivider().setVisibility(View.VISIBLE);
                    }
                    lastVisibleIndex = fields.indexOf(fieldComponent);
                }
                if (fieldComponent.getViewType().getHolder().getErrorDivider() != null) {
                    if (fieldComponent.getViewType().getHolder().getErrorDivider().getVisibility() != View.GONE) {
                        fieldComponent.getViewType().getHolder().hideDivider();
                    }
                }
            }
        }
        // disable the divider for the last visible field component, so no dangling line will appear
        if (lastVisibleIndex >= 0) { // we found at least one visible field
            LayoutFieldView lastVisibleField = fields.get(lastVisibleIndex);
            lastVisibleField.getViewType().getHolder().disableDivider();
            lastVisibleField.getViewType().getHolder().hideDivider();
        }
    }

    /**
     * @return Returns the associated configuration object.
     */
    public final LayoutForm getBlock() {
        return block;
    }

    public final BaseFragment getActivity() {
        return activity;
    }

    /**
     * @return Returns a list of the created {@link LayoutFieldView fields}.
     */
    public final List<LayoutFieldView> getFields() {
        return fields;
    }

    public final FieldValueListener getSubproductField() {
        return subproductField;
    }

    /**
     * Sets the block fields initialized and shown on screen.
     */
    private void initFields() {
        // Covers only the supported fields that were added to the block.
        for (LayoutFieldView fieldComponent : fields) {
            fieldComponent.getViewType().onShown();
        }
    }

    public final void setEditable(final boolean editable) {
        if (fields == null) {
            return;
        }
        for (LayoutFieldView fieldComponent : fields) {
            // Each field decides its own enabled state from the editable flag.
            fieldComponent.getViewType().refreshEnabled(editable);
        }
    }

    /**
     * Searches and returns the {@link LayoutFieldView field} with the given name.
     *
     * @param fieldName The name of the searched field.
     * @return Returns the field matching the given name or null for non-existing names.
     */
    public final LayoutFieldView findField(@NonNull final String fieldName) {
        // Returns the first match by model name; null fields and fields without a model are passed
        // over.
        int count = fields.size();
        for (int i = 0; i < count; i++) {
            LayoutFieldView fieldComponent = fields.get(i);
            if (fieldComponent != null && fieldComponent.getModel() != null) {
                if (fieldName.equals(fieldComponent.getModel().getName())) {
                    return fieldComponent;
                }
            }
        }
        return null;
    }

    @Override
    public final void onFieldChanged(LayoutFieldView field) {
        // Any change can show or hide a field, so dividers are recomputed for the whole block.
        refreshFieldStates();
    }
}
