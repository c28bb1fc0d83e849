package de.rendavia.mticket.dialog;

import android.content.Context;
import android.content.DialogInterface;

/**
 * An abstract class for actions to be executed when a button in a dialog is clicked. Subclasses are
 * referenced by a unique string identifier, so dialog actions can be considered without knowing
 * about the subclasses.
 */
public abstract class DialogAction implements DialogInterface.OnClickListener {

    private final Context context;

    /**
     * @param context Context for this action
     */
    public DialogAction(Context context) {
        // The context is held strongly for the lifetime of the action.
        this.context = context;
    }

    /**
     * @return The context for this dialog.
     */
    public final Context getContext() {
        return context;
    }

    /**
     * Method executed on a button click
     */
    protected abstract void execute();

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Both the dialog and the button index are ignored, so the same action runs for any button
        // it is attached to.
        execute();
    }

    /**
     * @param context Context for the {@link DialogAction}
     * @param identifier A string identifier for which {@link DialogAction} should be created
     * @return A new {@link DialogAction} implementation determined by the given identifier, or
     *         null if the identifier is unknown.
     */
    public static DialogAction create(Context context, String identifier) {
        // Identifiers are compared exactly and case-sensitively; a null identifier matches
        // nothing.
        if ("resubmit-registration-mail".equals(identifier)) {
            return new ResubmitMailAction(context);
        }

        // Callers must handle null for every unknown identifier.
        return null;
    }

}
