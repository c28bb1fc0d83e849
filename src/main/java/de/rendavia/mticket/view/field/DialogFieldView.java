/*
 * Base for fields edited in an AlertDialog whose body is a wrapper layout around subclass-supplied
 * DialogContent. buildDialog gets the wrapper from onPending, which inflates it once, adds the
 * content view and shows the field's description when it has text. When the dialog appears, a
 * stored value that differs from the default is passed to the content as an error. The content
 * view then gets a simulated touch, and focus is requested on a later message-loop pass.
 * Validation messages go to the wrapper's error view, which clearValidation empties and hides.
 */
package de.rendavia.mticket.view.field;

import android.app.AlertDialog;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;

import de.rendavia.mticket.util.ViewUtils;
import de.rendavia.mticket.view.LayoutFieldView;
import de.tickeos.mobile.android.R;

/**
 * Field view which opens up a Dialog to allow sub-content.
 */
public abstract class DialogFieldView extends DialogViewType {

    public DialogFieldView(LayoutFieldView layoutField) {
        super(layoutField);
    }

    @Nullable
    private ViewGroup wrapper;

    /**
     * Shows the dialog description.
     */
    @Nullable
    private TextView descriptionView;

    /**
     * Shows error messages.
     */
    @Nullable
    private TextView errorView;

    /**
     * The dialog-content.
     */
    @Nullable
    private DialogContent content;

    /**
     * Implemented by subclasses to supply the view placed in the wrapper, to take focus, and to
     * display a given string as an error.
     */
    public interface DialogContent {

        View getView();

        void focus();

        void setError(String value);

    }

    /**
     * Lazily builds the wrapper view holding the dialog content.
     *
     * @return the wrapper view, never null.
     */
    private View onPending() {
        if (wrapper == null) {
            wrapper = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.custom_dialog_view_wrapper, getFieldView(), false);

            // content is created together with the wrapper, so it is non-null whenever wrapper is.
            content = createContent();
            wrapper.addView(content.getView());

            errorView = wrapper.findViewById(R.id.dialog_error);

            String dialogDescription = getFieldView().getModel().getDescription();
            // A blank or whitespace-only description leaves the description view at its layout's
            // default visibility.
            if (dialogDescription != null && dialogDescription.trim().length() > 0) {
                descriptionView = wrapper.findViewById(R.id.dialog_desc);
                descriptionView.setText(dialogDescription);
                descriptionView.setVisibility(View.VISIBLE);
            }
        }
        return wrapper;
    }

    /**
     * Gets the AlertDialog for this view type
     *
     * @return the AlertDialog
     */
    public final AlertDialog getAlertDialog() {
        return (AlertDialog) super.getDialog();
    }

    @Override
    public final void onDialogShown() {
        super.onDialogShown();

        // Relies on content having been set by onPending, which buildDialog calls.
        if (getValue() != null && !getValue().equals(getDefaultJson())) {
            content.setError(getValue());
        }

        ViewUtils.simulateTouch(content.getView());

        // A zero delay still posts the call to the handler's queue, so focus runs after the
        // current message has finished.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                content.focus();
            }
        }, 0);
    }

    @Override
    public final AlertDialog.Builder buildDialog(AlertDialog.Builder builder) {
        builder.setView(onPending());
        builder.setPositiveButton(R.string.dialog_set, this);
        builder.setNegativeButton(R.string.dialog_cancel, this);
        return builder;
    }

    @Nullable
    public DialogContent getContent() {
        if (content == null) {
            onPending();
        }
        return content;
    }

    @Override
    public final void onValueChanged(String value) {
        // errorView stays null until the wrapper is built; until then messages are not shown here
        // but still reach the base class.
        if (errorView != null) {
            errorView.setText(value);
            errorView.setVisibility(View.VISIBLE);
        }
        super.onValueChanged(value);
    }

    @Override
    public final void clearValidation() {
        if (errorView != null) {
            errorView.setText(null);
            errorView.setVisibility(View.GONE);
        }
        super.clearValidation();
    }

    public abstract DialogContent createContent();

}
