package de.rendavia.mticket;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import de.tickeos.mobile.android.R;

/**
 * Builder for simple info dialogs with a message and one button to close it.
 */
public final class InfoDialog {
    public static AlertDialog.Builder createInfoBuilder(Context context) {
        // The title comes from the info string, with one neutral button that only closes the
        // dialog.
        return BaseDialog.createOkBuilder(context).setTitle(R.string.info);
    }
}
