/*
 * Provides a one-button dialog base that copies protected title, message and listener fields into
 * the dialog when it is created. It also offers static helpers that build AlertDialog builders
 * with a neutral confirm button.
 */
package de.rendavia.mticket;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import de.tickeos.mobile.android.R;

/**
 * Base class for simple dialogs with a title, a message and one button.
 */
public abstract class BaseDialog extends AlertDialog implements DialogInterface.OnClickListener {

    @Deprecated
    protected CharSequence title;
    @Deprecated
    protected CharSequence message;
    @Deprecated
    protected DialogInterface.OnClickListener buttonListener;

    protected BaseDialog(final Context context) {
        super(context);
    }

    public static AlertDialog.Builder createOkBuilder(final Context context) {
        // The null listener gives the neutral button no action beyond closing the dialog, as
        // AlertDialog does for builder buttons.
        return new AlertDialog.Builder(context).setNeutralButton(R.string.dialog_set, null);
    }

    public static AlertDialog.Builder addNeutralButton(AlertDialog.Builder builder, int labelResId, @Nullable DialogInterface.OnClickListener listener) {
        return builder.setNeutralButton(labelResId, listener);
    }

    @Override
    @Deprecated
    protected void onCreate(final Bundle savedInstanceState) {
        // The fields are read here, so subclasses must set them before the dialog is first shown;
        // they are applied before super.onCreate.
        setTitle(title);
        setMessage(message);
        setButton(DialogInterface.BUTTON_POSITIVE, getContext().getText(R.string.dialog_set), buttonListener);
        super.onCreate(savedInstanceState);
    }

    @Override
    @Deprecated
    public void onClick(DialogInterface dialog, int which) {
    }
}
