/*
 * Presents in-app messages as an inline card, as a web-content layout or as an alert dialog, and
 * wires each action button to the listener and to the message's history record. Showing a message
 * records the shown date and session through an asynchronous save. Cancel actions record the
 * cancel date and session through an asynchronous update, and never-show-again sets a flag and
 * saves. One save task and one update task are tracked, and starting a new one cancels the
 * previous one. The listener must be set before binding, because bindButton attaches no click
 * handler while it is null.
 */
package de.rendavia.mticket;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.rendavia.mticket.common.ServerTime;
import de.rendavia.mticket.model.messages.Message;
import de.rendavia.mticket.model.messages.MessageAction;
import de.rendavia.mticket.model.messages.MessageHistory;
import de.tickeos.mobile.android.R;

import java.util.Date;

public final class MessageDialogPresenter {

    /**
     * Receiver of button clicks. bindButton reads it at bind time, while the dialog handlers check
     * it only when clicked.
     */
    private MessageActionListener actionListener;
    /**
     * Created anew on each showDialog call.
     */
    private AlertDialog.Builder dialogBuilder;
    /**
     * The dialog currently shown, kept so that the next showDialog can dismiss it before building
     * another.
     */
    private AlertDialog dialog;
    /**
     * Last started cancel-record update. It is cancelled before a newer one starts, so an older
     * update that has not run yet is dropped.
     */
    private AsyncTask<?, ?, ?> updateTask;
    /**
     * Last started history save. It follows the same cancel-before-restart rule as the update
     * task.
     */
    private AsyncTask<?, ?, ?> saveTask;

    /**
     * Call this before bindInlineCard or bindWebContent. Buttons bound while the listener is null
     * stay without a click handler even if a listener is set later.
     */
    public void setActionListener(MessageActionListener listener) {
        this.actionListener = listener;
    }

    /**
     * Title and content views are shown only for non-null values. Up to three non-cancel actions
     * fill buttons 1 to 3 in list order, and any further actions are not shown; for example, two
     * actions show buttons 1 and 2 and hide button 3.
     */
    public void bindInlineCard(final Context context, final Message message, ViewGroup container) {

        TextView title = (TextView) container.findViewById(R.id.title);
        TextView content = (TextView) container.findViewById(R.id.content);
        Button button1 = (Button) container.findViewById(R.id.button1);
        Button button2 = (Button) container.findViewById(R.id.button2);
        Button button3 = (Button) container.findViewById(R.id.button3);
        Button cancel = (Button) container.findViewById(R.id.cancel);

        if (message.getTitle() != null) {
            title.setText(message.getTitle());
            title.setVisibility(View.VISIBLE);
        } else {
            title.setVisibility(View.GONE);
        }

        if (message.getContent() != null) {
            content.setText(message.getContent());
            content.setVisibility(View.VISIBLE);
        } else {
            content.setVisibility(View.GONE);
        }

        // With a null action list, all three action buttons are hidden.
        if (message.getActionsWithoutCancel() != null) {
            if (message.getActionsWithoutCancel().size() > 0) {
                button1.setVisibility(View.VISIBLE);
                button1.setText(message.getActionsWithoutCancel().get(0).getTitle());
                this.bindButton(context, button1, message.getActionsWithoutCancel().get(0),
                        message);
            } else {
                button1.setVisibility(View.GONE);
            }

            if (message.getActionsWithoutCancel().size() > 1) {
                button2.setVisibility(View.VISIBLE);
                button2.setText(message.getActionsWithoutCancel().get(1).getTitle());
                this.bindButton(context, button2, message.getActionsWithoutCancel().get(1),
                        message);
            } else {
                button2.setVisibility(View.GONE);
            }

            if (message.getActionsWithoutCancel().size() > 2) {
                button3.setVisibility(View.VISIBLE);
                button3.setText(message.getActionsWithoutCancel().get(2).getTitle());
                this.bindButton(context, button3, message.getActionsWithoutCancel().get(2),
                        message);
            } else {
                button3.setVisibility(View.GONE);
            }
        } else {
            button1.setVisibility(View.GONE);
            button2.setVisibility(View.GONE);
            button3.setVisibility(View.GONE);
        }

        // The cancel button keeps its text from the layout here; only its handler and visibility
        // follow the cancel action.
        if (message.getCancelAction() != null) {
            this.bindButton(context, cancel, message.getCancelAction(), message);
            cancel.setVisibility(View.VISIBLE);
        } else {
            cancel.setVisibility(View.GONE);
        }

        // Each bind records the message as shown, including when the same card is bound again.
        this.saveRuleShown(context, message);
    }

    /**
     * Unlike the inline card, action buttons here are only hidden, never set visible. They keep
     * the visibility the layout gives them when an action exists or when the action list is null.
     */
    public void bindWebContent(final Context context, final Message message, LinearLayout container) {

        WebView content = (WebView) container.findViewById(R.id.webview);
        Button button1 = (Button) container.findViewById(R.id.button1);
        Button button2 = (Button) container.findViewById(R.id.button2);
        Button button3 = (Button) container.findViewById(R.id.button3);
        Button cancel = (Button) container.findViewById(R.id.cancel);

        // The message content is loaded as UTF-8 HTML with an empty base URL and an empty history
        // URL.
        content.loadDataWithBaseURL("", message.getContent(), "text/html", "UTF-8", "");

        if (message.getActionsWithoutCancel() != null) {
            if (message.getActionsWithoutCancel().size() > 0) {
                button1.setText(message.getActionsWithoutCancel().get(0).getTitle());
                this.bindButton(context, button1, message.getActionsWithoutCancel().get(0),
                        message);
            } else {
                button1.setVisibility(View.GONE);
            }

            if (message.getActionsWithoutCancel().size() > 1) {
                button2.setText(message.getActionsWithoutCancel().get(1).getTitle());
                this.bindButton(context, button2, message.getActionsWithoutCancel().get(1),
                        message);
            } else {
                button2.setVisibility(View.GONE);
            }

            if (message.getActionsWithoutCancel().size() > 2) {
                button3.setText(message.getActionsWithoutCancel().get(2).getTitle());
                this.bindButton(context, button3, message.getActionsWithoutCancel().get(2),
                        message);
            } else {
                button3.setVisibility(View.GONE);
            }
        }

        // Here, unlike the inline card, the cancel button takes its title from the cancel action.
        if (message.getCancelAction() != null) {
            cancel.setText(message.getCancelAction().getTitle());
            this.bindButton(context, cancel, message.getCancelAction(), message);
            cancel.setVisibility(View.VISIBLE);
        } else {
            cancel.setVisibility(View.GONE);
        }

        this.saveRuleShown(context, message);
    }

    /**
     * Dismisses any dialog still held, then builds a new one from the message. The shown record is
     * saved before the dialog is displayed.
     */
    public void showDialog(final Context context, final Message message) {

        this.dialogBuilder = new AlertDialog.Builder(context);

        if (this.dialog != null) {
            this.dialog.dismiss();
        }

        if (message.getTitle() != null) {
            this.dialogBuilder.setTitle(message.getTitle());
        }

        if (message.getContent() != null) {
            this.dialogBuilder.setMessage(message.getContent());
        }

        // Uses the full action list. Indexes 0, 1 and 2 become the positive, negative and neutral
        // buttons through addDialogButton, and further actions are ignored.
        if (message.getActions() != null) {
            if (message.getActions().size() > 0) {
                this.addDialogButton(context, this.dialogBuilder, message.getActions().get(0),
                        message, 0);
            }

            if (message.getActions().size() > 1) {
                this.addDialogButton(context, this.dialogBuilder, message.getActions().get(1),
                        message, 1);
            }

            if (message.getActions().size() > 2) {
                this.addDialogButton(context, this.dialogBuilder, message.getActions().get(2),
                        message, 2);
            }
        }

        // With a null or empty action list the dialog would have no button, so a cancel action
        // with the localized cancel title is created and placed as the positive button.
        if (message.getActions() == null || message.getActions().size() == 0) {
            MessageAction cancelAction = new MessageAction();
            cancelAction.setType("cancel");
            cancelAction.setTitle(context.getResources().getString(R.string.dialog_cancel));

            this.addDialogButton(context, this.dialogBuilder, cancelAction, message, 0);
        }

        this.dialogBuilder.setCancelable(true);
        // Fires when the user backs out or taps outside the dialog, and records a cancel exactly
        // like a cancel button does.
        this.dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                updateRule(context, message);
            }
        });

        this.saveRuleShown(context, message);

        // show() builds and displays the dialog, and the result is kept for dismissal by a later
        // call.
        this.dialog = this.dialogBuilder.show();
    }

    /**
     * Leaves the button without a click handler when there is no listener or when the action type
     * is not one of the four handled strings. The type must be non-null, since a switch on a null
     * String throws NullPointerException.
     */
    private void bindButton(final Context context,
                            final Button button,
                            final MessageAction action,
                            final Message message) {

        if (this.actionListener == null) {
            return;
        }

        switch (action.getType()) {
            // Saves the never-show-again flag, then notifies the inline cancel callback for
            // inline_dashboard and inline_cart messages, or the fullscreen one for
            // fullscreen_launch. Any other message type gets no callback.
            case "never-show-again":
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        saveNeverShowAgain(context, message);

                        if (message.getType().equals("inline_dashboard") ||
                                message.getType().equals("inline_cart")) {
                            actionListener.notifyMessageInlineDialogCancelClick();
                        }

                        if (message.getType().equals("fullscreen_launch")) {
                            actionListener.notifyMessageFullscreenDialogCancelClick();
                        }
                    }
                });

                break;
            // Records the cancel session and date through updateRule before notifying, with the
            // same message-type routing as never-show-again.
            case "cancel":
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        updateRule(context, message);

                        if (message.getType().equals("inline_dashboard") ||
                                message.getType().equals("inline_cart")) {
                            actionListener.notifyMessageInlineDialogCancelClick();
                        }

                        if (message.getType().equals("fullscreen_launch")) {
                            actionListener.notifyMessageFullscreenDialogCancelClick();
                        }
                    }
                });

                break;
            // The link is always passed on. Only a fullscreen_launch message is also closed and
            // recorded as cancelled; inline messages keep their history unchanged.
            case "store":
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        actionListener.notifyMessageOpenStoreLinkClicked(action.getLink());

                        if (message.getType().equals("fullscreen_launch")) {
                            actionListener.notifyMessageFullscreenDialogCancelClick();
                            updateRule(context, message);
                        }
                    }
                });

                break;
            case "web":
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        actionListener.notifyMessageOpenWebLinkClicked(action.getLink());

                        if (message.getType().equals("fullscreen_launch")) {
                            actionListener.notifyMessageFullscreenDialogCancelClick();
                            updateRule(context, message);
                        }
                    }
                });

                break;
            default:
                // do nothing
                break;
        }
    }

    /**
     * Position 0 sets the positive button, 1 the negative and 2 the neutral button, and any other
     * position adds nothing. The listener is checked at click time, so a dialog shown before
     * setActionListener still reacts once a listener is set.
     */
    private void addDialogButton(final Context context,
                                 AlertDialog.Builder builder,
                                 final MessageAction action,
                                 final Message message,
                                 int position) {

        String title = action.getTitle();

        if (position == 0) {
            builder.setPositiveButton(title, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    if (actionListener != null) {
                        switch (action.getType()) {
                            case "never-show-again":
                                saveNeverShowAgain(context, message);
                                dialog.dismiss();
                                break;
                            case "cancel":
                                updateRule(context, message);
                                dialog.dismiss();
                                break;
                            // In the dialog, store and web clicks only pass the link on; no cancel
                            // is recorded and the history stays unchanged.
                            case "store":
                                actionListener.notifyMessageOpenStoreLinkClicked(action.getLink());
                                break;
                            case "web":
                                actionListener.notifyMessageOpenWebLinkClicked(action.getLink());
                                break;
                            default:
                                // do nothing
                                break;
                        }
                    }
                }
            });
        } else if (position == 1) {
            builder.setNegativeButton(title, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    if (actionListener != null) {
                        switch (action.getType()) {
                            case "never-show-again":
                                saveNeverShowAgain(context, message);
                                dialog.dismiss();
                                break;
                            case "cancel":
                                updateRule(context, message);
                                dialog.dismiss();
                                break;
                            case "store":
                                actionListener.notifyMessageOpenStoreLinkClicked(action.getLink());
                                break;
                            case "web":
                                actionListener.notifyMessageOpenWebLinkClicked(action.getLink());
                                break;
                            default:
                                // do nothing
                                break;
                        }
                    }
                }
            });
        }

        // Checked separately from the first two positions, but the positions are exclusive, so at
        // most one button is set per call.
        if (position == 2) {
            builder.setNeutralButton(title, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    if (actionListener != null) {
                        switch (action.getType()) {
                            case "never-show-again":
                                saveNeverShowAgain(context, message);
                                dialog.dismiss();
                                break;
                            case "cancel":
                                updateRule(context, message);
                                dialog.dismiss();
                                break;
                            case "store":
                                actionListener.notifyMessageOpenStoreLinkClicked(action.getLink());
                                break;
                            case "web":
                                actionListener.notifyMessageOpenWebLinkClicked(action.getLink());
                                break;
                            default:
                                // do nothing
                                break;
                        }
                    }
                }
            });
        }
    }

    /**
     * Stamps the history with the message id, the current session id and the server time as the
     * cancel date. It then replaces any earlier update task with a new RuleUpdateTask.
     */
    private void updateRule(Context context, Message message) {
        long now = ServerTime.getServerTimeMillis();
        Date nowDate = new Date(now);
        String sessionId = MessageFilter.getInstance().getSessionId(context);
        // When the message already has a history object, that same object is changed, so the
        // in-memory message sees the cancel at once. Otherwise a new record is used and the
        // message itself is left unchanged.
        MessageHistory rule = getOrCreateRule(message);
        rule.setId(message.getId());
        rule.setLastCancelSessionId(sessionId);
        rule.setLastCancelDate(nowDate);

        if (this.updateTask != null) {
            this.updateTask.cancel(true);
        }

        // With a null context the record is changed in memory but not written. The application
        // context is passed so the task does not hold the calling component.
        if (context != null) {
            RuleUpdateTask ruleUpdateTask =
                    new RuleUpdateTask(context.getApplicationContext(), rule);
            this.updateTask = ruleUpdateTask.execute();
        }
    }

    /**
     * Records the message as shown with the current server time and session id, and writes it
     * through the insert-based RuleSaveTask.
     */
    private void saveRuleShown(Context context, Message message) {
        long now = ServerTime.getServerTimeMillis();
        Date nowDate = new Date(now);
        String sessionId = MessageFilter.getInstance().getSessionId(context);
        MessageHistory rule = getOrCreateRule(message);
        rule.setId(message.getId());
        rule.setLastShownDate(nowDate);
        rule.setLastShownSessionId(sessionId);
        this.saveRule(context, rule);
    }

    /**
     * Sets only the never-show-again flag. The shown and cancel fields keep whatever values the
     * history already holds.
     */
    private void saveNeverShowAgain(Context context, Message message) {
        MessageHistory rule = getOrCreateRule(message);
        rule.setId(message.getId());
        rule.setNeverShowAgain(true);
        this.saveRule(context, rule);
    }

    /**
     * A new save cancels the previous one, so a save that has not started yet is dropped in favour
     * of the newer one. A null context skips the write.
     */
    private void saveRule(Context context, MessageHistory rule) {
        if (this.saveTask != null) {
            this.saveTask.cancel(true);
        }

        if (context != null) {
            RuleSaveTask ruleSaveTask = new RuleSaveTask(context.getApplicationContext(), rule);
            this.saveTask = ruleSaveTask.execute();
        }
    }

    /**
     * Returns the message's own history object when present, so callers change it in place;
     * otherwise it returns a new, unattached record.
     */
    private static MessageHistory getOrCreateRule(Message message) {
        if (message.getHistory() != null) {
            return message.getHistory();
        } else {
            return new MessageHistory();
        }
    }

}
