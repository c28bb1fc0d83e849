package de.rendavia.mticket.view.field;

import android.app.AlertDialog;
import android.app.Dialog;

import de.rendavia.mticket.view.LayoutFieldView;

/**
 * Subclass of {@link ViewType} providing a skeleton for view type to show a
 * dialog
 */
public abstract class DialogViewType extends BaseViewType {

    public DialogViewType(LayoutFieldView fieldView) {
        super(fieldView);
    }

    @Override
    public final Dialog createDialog() {
        // Title defaults to the field label; subclasses may override it in buildDialog.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
        dialogBuilder.setTitle(getFieldDefinition().getLabel());
        buildDialog(dialogBuilder);
        AlertDialog dialog = dialogBuilder.create();
        // Touching outside does not cancel, so the user must choose a button.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    /**
     * design a dialog following requirements described by the implementor
     *
     * @param dialogBuilder the dialog builder to be used in order to generate the dialog
     * @return the same {@link AlertDialog.Builder} incoming as parameter
     */
    public abstract AlertDialog.Builder buildDialog(AlertDialog.Builder dialogBuilder);

}
