package de.rendavia.mticket.view.field;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.model.product.FormField;
import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.e.FieldView;
import de.rendavia.mticket.view.e.TextInputFieldView;
import de.tickeos.mobile.android.R;

/**
 * Field type that edits its value through a dialog; the dialog is created lazily and cached until
 * resetDialog is called.
 */
public abstract class BaseViewType
        extends ViewType
        implements DialogInterface.OnClickListener {

    @Override
    protected FieldView createHolder(LayoutInflater inflater, FormField field) {

        //  create default view holder
        ViewGroup child = (ViewGroup)inflater.inflate(R.layout.tickeos_layoutfield_default, getFieldView(), false);
        FieldView holder = new TextInputFieldView(child);
        holder.setLabelText(field.getLabel());
        return holder;
    }

    /*
     *  DIALOG
     */

    private Dialog dialogInstance;

    /**
     * @return the dialog instance (on first run, create it through {@link #createDialog()}
     */
    public Dialog getDialog() {
        // Only a null instance triggers creation, so a createDialog that returns null is retried
        // on every call.
        if (dialogInstance == null) {
            dialogInstance = createDialog();
        }
        return dialogInstance;
    }

    /**
     * Used to reset the dialog instance. Next run will request for a new instance through {@link #createDialog()}
     */
    public final void resetDialog() {
        // The button binding flag is cleared as well, so a dialog created after a reset
        // gets the custom button listeners.
        dialogInstance = null;
        dialogButtonsBound = false;
    }

    /**
     * @return the created dialog instance (only called once per {@link #resetDialog()})
     */
    public abstract Dialog createDialog();

    /**
     * @return the value to set on the field when the dialog is confirmed
     */
    public abstract String getDialogValue();

    /**
     * Set once the dialog buttons have been rebound, so later shows do not attach new listeners.
     */
    private boolean dialogButtonsBound = false;

    public void showDialog() {
        Dialog dialog = getDialog();

        if (dialog != null) {
            // The dialog views are looked up only after show, because the standard button views
            // are not available before then.
            dialog.show();
            TextView error = dialog.findViewById(R.id.dialog_error);
            if (error != null) {
                error.setVisibility(View.GONE);
            }
            if (!dialogButtonsBound) {
                dialogButtonsBound = true;
                Button ok = dialog.findViewById(android.R.id.button1);
                if (ok != null)
                    ok.setOnClickListener(new ButtonClickListener(dialogInstance, this, DialogInterface.BUTTON_POSITIVE));
                Button cancel = dialog.findViewById(android.R.id.button2);
                if (cancel != null)
                    cancel.setOnClickListener(new ButtonClickListener(dialogInstance, this, DialogInterface.BUTTON_NEGATIVE));
            }
            onDialogShown();
        }
        else
            LogCat.e("ViewTypeDialog", "showDialog: dialog == null");
    }

    /**
     * Called each time {@link #showDialog()} has shown the dialog.
     */
    public void onDialogShown() {
    }

    /**
     * Forwards a button view click to a DialogInterface listener with a fixed button code.
     */
    public static final class ButtonClickListener implements View.OnClickListener {

        private final Dialog dialog;
        private final DialogInterface.OnClickListener listener;
        private final int which;

        public ButtonClickListener(Dialog dialog, DialogInterface.OnClickListener listener, int which) {
            this.dialog = dialog;
            this.listener = listener;
            this.which = which;
        }

        @Override
        public final void onClick(View v) {
            listener.onClick(dialog, which);
        }
    }

    /**
     * The scopes argument is ignored, and the superclass always receives true.
     */
    public BaseViewType(LayoutFieldView view, byte scopes) {
        super(view, true);
    }

    public BaseViewType(LayoutFieldView field){
        this(field, (byte)0);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        //  -5: confirm and move on to the next field
        if (which == DialogInterface.BUTTON_POSITIVE || which == -5) {
            //  set the new value of the field from the dialog
            setValue(getDialogValue());
        }

        // A positive click dismisses only when no error is set after the value is applied;
        // negative, neutral and -5 always dismiss.
        if (!hasError() || which == DialogInterface.BUTTON_NEGATIVE
                || which == DialogInterface.BUTTON_NEUTRAL || which == -5) {
            dialog.dismiss();

            if (which == -5) {
                focusNext();
            }
        }
    }

    @Override
    protected void bindHolder(FieldView holder) {
        showDialog();
    }

}
