package de.rendavia.mticket.view.field;

import android.app.AlertDialog;
import android.content.DialogInterface;

import de.rendavia.mticket.view.LayoutFieldView;

/**
 * Wraps an AlertDialog for use as a dialog field. The dialog is created on first access and
 * configured through {@link #buildDialog(AlertDialog.Builder)}.
 */
public abstract class AlertDialogFieldView
    extends CheckboxViewType
    implements DialogInterface.OnClickListener {

    private AlertDialog dialog;

    public AlertDialogFieldView(LayoutFieldView view) {
        super(view);
    }

    /**
     * Built once on first access; later calls return the same dialog even if buildDialog would
     * configure it differently.
     */
    public final AlertDialog getAlertDialog() {
        if (dialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(getFieldDefinition().getLabel());

            buildDialog(builder);

            dialog = builder.create();
            // Touches outside the dialog do not close it, so the user has to leave through a
            // dialog button.
            dialog.setCanceledOnTouchOutside(false);
        }

        return dialog;
    }

    /**
     * Used to configure the dialog before it is created.
     * @param builder the builder to configure
     */
    protected abstract void buildDialog(AlertDialog.Builder builder);

    /**
     * Does nothing by default; subclasses override this to react to dialog buttons.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {

    }
}
