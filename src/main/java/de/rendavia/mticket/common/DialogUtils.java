/*
 * Builds an AlertDialog.Builder from a list of labelled choices, each choice serving as its own
 * click listener.
 */
package de.rendavia.mticket.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.util.ArrayList;

public final class DialogUtils {
    public static android.app.AlertDialog.Builder buildChoiceDialog(Context context, ArrayList<DialogChoice> choices) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        int choiceCount = choices.size();
        // Two or more choices become a list and exactly one becomes a single positive button; an
        // empty list leaves the builder unconfigured.
        if (choiceCount > 1) {
            CharSequence[] labels = new CharSequence[choiceCount];
            for (int i = 0; i < choiceCount; i++) {
                labels[i] = choices.get(i).label;
            }
            builder.setItems(labels, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    // Labels were copied at build time but the click indexes the live list, so
                    // reordering it while the dialog shows would run a different choice;
                    // out-of-range indices are ignored.
                    if (which >= 0 && which < choices.size()) {
                        choices.get(which).onClick(dialog, which);
                    }
                }
            });
        } else if (choiceCount == 1) {
            choices.get(0);
            builder.setMessage(null);
            builder.setPositiveButton(choices.get(0).label, choices.get(0));
        }
        return builder;
    }

    public static abstract class DialogChoice implements DialogInterface.OnClickListener {
        CharSequence label;

        @Override
        public abstract void onClick(DialogInterface iface, int buttonId);

        public DialogChoice(CharSequence sequence) {
            this.label = sequence;
        }
    }

}
