/*
 * Checkbox that, while unticked, opens a dialog offering manual entry or the contact picker, and
 * that hides or shows the standard fields of its block. A ticked box hides those fields and an
 * unticked one shows them. setValue and onShown drive this through setChildVisibility, which
 * collects the fields on its first call and reuses that list afterwards. Its applyCheckedState
 * ticks the box directly instead of reading the "checked" content. isActive returns true only
 * while the box is unticked, and addToRequest adds nothing to the request map.
 */
package de.rendavia.mticket.view.field;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.common.PermissionUtils;
import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.fieldtype.FieldTypeStandard;
import de.rendavia.mticket.view.e.FieldView;
import de.tickeos.mobile.android.R;

import java.util.ArrayList;
import java.util.Map;

public final class DialogCheckboxViewType extends AlertDialogFieldView implements FieldValueListener {

    /**
     * Filled on the first setChildVisibility call and never rescanned, so fields added to the
     * block later are not controlled.
     */
    private final ArrayList<LayoutFieldView> childViews = new ArrayList<>();

    /**
     * Whether the child fields have already been collected by
     * {@link #setChildVisibility(boolean)}
     */
    private boolean childrenShown = false;

    /**
     * @param fieldView the layout field view containing this field
     */
    public DialogCheckboxViewType(LayoutFieldView fieldView) {
        super(fieldView);
    }

    @Override
    protected final void applyCheckedState() {
        getCheckBox().setChecked(true);
    }

    @Override
    public final void buildDialog(final AlertDialog.Builder dialogBuilder) {
        // No title; the chooser prompt is shown as the message, and both buttons report to
        // onClick.
        dialogBuilder.setTitle(null);
        dialogBuilder.setMessage(getContext().getResources().getString(R.string.contact_chooser_title));
        dialogBuilder.setPositiveButton(R.string.contact_chosser_insert_manually, this);
        dialogBuilder.setNegativeButton(R.string.contact_chooser_address_book, this);
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Only the negative button is handled here; super.onClick still runs for every button,
        // after the dismiss and picker call for the negative one.
        switch (which) {
            case DialogInterface.BUTTON_NEGATIVE:
                dialog.dismiss();
                getActivity().showContactPicker();
                break;
            default:
                break;
        }
        super.onClick(dialog, which);
    }

    @Override
    public final void addToRequest(final Map<String, String> requests, boolean favouritesOnly) {
    }

    @Override
    public final boolean isActive() {
        return !isChecked();
    }

    @Override
    public final void onShown() {
        setChildVisibility(isChecked());
    }

    @Override
    public final void setValue(String value) {
        // The comparison is exact: "{}" hides the children and stores "true", while "TRUE" or any
        // other text shows them and stores "false". Child visibility is set before super.setValue
        // runs.
        if (value.equals("true") || value.equals("false")) {
            this.setChildVisibility(Boolean.parseBoolean(value));
            super.setValue(value);
        } else if (value.equals("{}")) {
            this.setChildVisibility(true);
            super.setValue("true");
        } else {
            this.setChildVisibility(false);
            super.setValue("false");
        }
    }

    @Override
    public final void bindHolder(FieldView holder) {
        super.bindHolder(holder);

        // The dialog appears only for an unticked box and only when contacts permission is
        // granted.
        if (!isChecked() && PermissionUtils.hasContactsPermission(getContext())) {
            // Show the dialog only while the checkbox is unchecked.
            getAlertDialog().show();

            // The lookup comes after show() because the dialog's views are created only then; a
            // layout without dialog_error just logs a warning.
            TextView errorView = (TextView) getAlertDialog().findViewById(R.id.dialog_error);
            if (errorView != null) {
                if (hasError()) {
                    errorView.setText(getValidationError());
                    errorView.setVisibility(View.VISIBLE);
                } else {
                    errorView.setVisibility(View.GONE);
                }
            } else {
                LogCat.w("ViewTypeDialogCheckbox", "could not find error text view in dialog");
            }
        }
    }

    /**
     * Set the visibility of the children (the standard fields in the same block) and
     * clear their validation.
     *
     * @param hideChildren if true the children are hidden ({@link View#GONE}), otherwise
     *                     they are shown ({@link View#VISIBLE}).
     */
    private void setChildVisibility(boolean hideChildren) {
        // For example, a ticked box passes true here and the children become GONE.
        int vis = hideChildren ? View.GONE : View.VISIBLE;

        // Has been shown once before.
        if (childrenShown) {
            // Set the visibility and validate each children
            for (LayoutFieldView lfv : childViews) {
                lfv.setVisibility(vis);
                // Clears validation so that hidden or re-shown fields keep no stale error text.
                lfv.getViewType().clearValidation();
            }
        } else {
            // Not shown before.
            childrenShown = true;

            // Set the visibility of each children.
            for (LayoutFieldView lfv : getFieldView().getBlock().getFields()) {
                // Only fields whose type is FieldTypeStandard are collected; other fields are
                // logged and left untouched.
                if (lfv.getFieldType() instanceof FieldTypeStandard) {
                    lfv.setVisibility(vis);
                    lfv.getViewType().clearValidation();

                    childViews.add(lfv);
                } else {
                    LogCat.w("ViewTypeCheckBoxPersonalization", "setChildVisibility: viewType="
                            + lfv.getViewType());
                }
            }
        }
    }
}
