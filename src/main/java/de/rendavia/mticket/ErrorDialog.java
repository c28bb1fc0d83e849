/*
 * Turns an HTTP response status into an AlertDialog builder for an error. A status-code switch
 * picks a title and fallback text, and a printable server message replaces that text. A
 * server-supplied action message can override the text and lay out up to three buttons.
 * resolveErrorMessage first writes the title into the builder, and for missing connectivity a
 * settings button. buildErrorDialog then sets action buttons, which may replace the neutral button
 * from createOkBuilder or that settings button. The other static helpers make the same titled
 * one-button builder with a fixed message.
 */
package de.rendavia.mticket;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;

import de.rendavia.mticket.common.DeviceInfo2;
import de.rendavia.mticket.dialog.DialogAction;
import de.rendavia.mticket.model.action.ActionMessage;
import de.rendavia.mticket.model.action.Attribute;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.mticket.util.GraphicChecker;
import de.tickeos.mobile.android.R;

import java.util.List;

/**
 * Builds an error dialog showing the given error message.
 */
public final class ErrorDialog extends BaseDialog {

    // button types (BUTTON_*) indexed by the number of actions
    private static final int[][] BUTTON_LAYOUTS = new int[][]{
            {},
            {DialogInterface.BUTTON_NEUTRAL},
            {DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_POSITIVE},
            {DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_POSITIVE}
    };

    public ErrorDialog(final Context context) {
        super(context);
    }

    /**
     * Delegates to the base setup, which applies the inherited title, message and listener fields.
     */
    @Deprecated
    @Override
    protected final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public static AlertDialog.Builder createErrorBuilder(@Nullable final Context context) {
        // Adds the error title to the base builder with its neutral button; resolveErrorMessage
        // may later replace this title.
        return BaseDialog.createOkBuilder(context).setTitle(R.string.error);
    }

    /**
     * Creates a general error dialog.
     *
     * @param context The Activity context
     * @param status  The error.
     * @return The fully created dialog
     */
    public static AlertDialog.Builder buildErrorDialog(final Context context, final HttpResponseStatus status) {
        final AlertDialog.Builder builder = createErrorBuilder(context);

        // Called before the action handling so the computed title and any settings button are
        // already in place, and an action message or button set afterwards takes precedence.
        CharSequence errorMessage = resolveErrorMessage(context, status, builder);
        if (status.getErrorDialog() != null) {
            final ActionMessage errorDialog = status.getErrorDialog();
            // A null action message keeps the resolved text; a non-null one replaces it, even over
            // a printable server message.
            if (errorDialog.getMessage() != null) {
                errorMessage = errorDialog.getMessage();
            }

            List<Attribute> actions = errorDialog.getActions();
            // The layout index is capped at the last row. 0 actions picks the empty layout and
            // keeps the neutral button from createOkBuilder. 2 actions use neutral then positive.
            // 5 actions use the three-button row, so only the first three actions become buttons.
            final int[] buttonLayout = BUTTON_LAYOUTS[Math.min(actions.size(), BUTTON_LAYOUTS.length - 1)];

            int i = 0;
            for (int buttonId : buttonLayout) {
                // i walks the actions in step with the layout, so the first action maps to the
                // layout's first button type.
                final Attribute action = actions.get(i);

                final String label = action.getLabel();
                final DialogAction listener;
                // Only the "action" type gets a listener, built from the "identifier" entry of its
                // content; "cancel" and any other type get null, so their button just closes the
                // dialog.
                if ("action".equals(action.getType())) {
                    listener = DialogAction.create(context, (String) action.getContent().get("identifier"));
                } else if ("cancel".equals(action.getType())) {
                    listener = null;
                } else {
                    listener = null;
                }

                // Each setter replaces any button of the same kind already on the builder, such as
                // the neutral OK button or the positive settings button.
                switch (buttonId) {
                    case DialogInterface.BUTTON_NEUTRAL:
                        builder.setNeutralButton(label, listener);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        builder.setNegativeButton(label, listener);
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        builder.setPositiveButton(label, listener);
                        break;
                }

                i++;
            }
        }

        // Set last so that an action message override is the text shown.
        builder.setMessage(errorMessage);
        return builder;
    }

    public static AlertDialog.Builder buildMessageDialog(Context context, CharSequence message) {
        return createErrorBuilder(context).setMessage(message);
    }

    public static AlertDialog.Builder buildMessageResDialog(Context context, @StringRes int message) {
        return createErrorBuilder(context).setMessage(message);
    }

    /**
     * Resolves an error code and a message from the server to a human readable error message.
     *
     * @param context The Activity context for resolving strings.
     * @param status  The {@link HttpResponseStatus status} that holds information about whats going on
     * @param b       A builder for the error dialog this method builds the message for
     * @return A CharSequence with the error message as set in {@link ErrorDialog#buildErrorDialog(Context, HttpResponseStatus)}
     * or {@link ErrorDialog#buildMessageDialog(Context, CharSequence)}
     */
    public static CharSequence resolveErrorMessage(final Context context, final HttpResponseStatus status, @Nullable final AlertDialog.Builder b) {
        // Both are final and assigned in every branch including default, so each status code
        // yields exactly one title and one fallback text.
        final int errorMessage;
        final int errorTitleMessage;

        boolean showSettings = false;

        switch (status.getStatusCode()) {
            // special framework status codes
            case HttpResponseStatus.NETWORK_UNREACHABLE:
                // Checks the device's connection state to tell no connection at all, which offers
                // the settings button, from a network that is up but unreachable.
                if (!DeviceInfo2.isNetworkAvailable(context)) {
                    errorTitleMessage = R.string.error_network_unreachable_title;
                    errorMessage = R.string.error_network_no_internet;
                    showSettings = true;
                } else {
                    errorTitleMessage = R.string.error_network_unreachable_title;
                    errorMessage = R.string.error_network_unreachable;
                }

                break;
            case HttpResponseStatus.NETWORK_CONNECTION_TIMEOUT:
                errorTitleMessage = R.string.error_network_unreachable_title;
                errorMessage = R.string.error_network_connection_timeout;
                break;
            case HttpResponseStatus.NETWORK_SOCKET_TIMEOUT:
                errorTitleMessage = R.string.error_network_unreachable_title;
                errorMessage = R.string.error_network_socket_timeout;
                break;
            case HttpResponseStatus.NETWORK_NO_HTTP_RESPONSE:
                errorTitleMessage = R.string.error_network_unreachable_title;
                errorMessage = R.string.error_network_no_http_response;
                break;
            case HttpResponseStatus.NETWORK_NO_INTERNET:
                errorTitleMessage = R.string.error_network_unreachable_title;
                errorMessage = R.string.error_network_no_internet;
                showSettings = true;
                break;

            // http status codes
            case HttpResponseStatus.BAD_REQUEST:
                errorTitleMessage = R.string.error_unknown_error_occured_title;
                errorMessage = R.string.error_request_structure_wrong;
                break;
            case HttpResponseStatus.UNAUTHORIZED:
                errorTitleMessage = R.string.error_wrong_auth_title;
                errorMessage = R.string.error_wrong_auth;
                break;
            case HttpResponseStatus.NOT_FOUND:
                errorTitleMessage = R.string.error_network_unreachable_title;
                errorMessage = R.string.error_not_found;
                break;
            case HttpResponseStatus.OUTDATED_APP_VERSION:
                errorTitleMessage = R.string.error_app_version_outdated_title;
                errorMessage = R.string.error_app_version_outdated;
                break;
            case HttpResponseStatus.OUTDATED_OS_VERSION:
                errorTitleMessage = R.string.error_app_version_outdated_title;
                errorMessage = R.string.error_os_version_outdated;
                break;
            case HttpResponseStatus.INTERNAL_SERVER_ERROR:
                errorTitleMessage = R.string.error_internal_server_error_title;
                errorMessage = R.string.error_internal_server_error;
                break;

            case HttpResponseStatus.SYSTEM_MAINTENANCE:
                errorTitleMessage = R.string.error_system_maintenance_title;
                errorMessage = R.string.error_system_maintenance;
                break;
            case HttpResponseStatus.INVALID_SIGNATURE:
                errorTitleMessage = R.string.error_network_unreachable_title;
                errorMessage = R.string.error_invalid_signature;
                break;
            default:
                errorTitleMessage = R.string.error_unknown_error_occured_title;
                errorMessage = R.string.error_unknown_error_occured;
                break;
        }

        // With no builder, only the text is computed; the title and settings button are skipped.
        if (b != null) {
            b.setTitle(errorTitleMessage);
            if (showSettings) {
                // Offers a positive button that opens the system Wi-Fi settings through the passed
                // context; buildErrorDialog may later replace it with a positive action button.
                b.setPositiveButton(R.string.dialog_settings,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                Intent intent = new Intent(
                                        Settings.ACTION_WIFI_SETTINGS);
                                context.startActivity(intent);
                            }
                        });
            }
        }
        // The resource text is always loaded but used only when the server message fails
        // GraphicChecker.isPrintable.
        final CharSequence msToUse = context.getText(errorMessage);
        CharSequence msg = GraphicChecker.isPrintable(status.getServerMessage()) ? status.getServerMessage() : msToUse;

        return msg;
    }
}
