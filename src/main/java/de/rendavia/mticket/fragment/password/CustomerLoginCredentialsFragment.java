/*
 * Edits the customer's login credentials through a form built from server-sent layout blocks.
 * onStart loads the blocks with a ProfileRequest, and loadListener fills the LayoutBlockManager
 * and creates the FieldHandler. The action button or the back-press dialog then runs saveData,
 * which writes the fields into JSON and sends a ProfileUpdateRequest handled by saveListener. The
 * flags initializing and dataChanged are shared by the load, onFieldChanged and onBackPressed, so
 * that only user edits count as unsaved changes. A successful save shows an info dialog whose
 * dismissal leaves the screen, and a server LOGOUT action logs the user out.
 */
package de.rendavia.mticket.fragment.password;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import de.rendavia.request.async.HttpRequestTask;
import de.rendavia.request.async.Result2;
import de.rendavia.gson.JsonObject;
import de.rendavia.mticket.TickeosActivity;
import de.rendavia.mticket.BaseFragment;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.BaseDialog;
import de.rendavia.mticket.ErrorDialog;
import de.rendavia.mticket.InfoDialog;
import de.rendavia.mticket.util.WindowFlags;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.mticket.request.BaseHttpRequest;
import de.rendavia.mticket.tracking.TrackerRegistry;
import de.rendavia.mticket.view.SimpleFieldHandler;
import de.rendavia.mticket.view.LayoutBlockManager;
import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.FieldHandler;
import de.rendavia.mticket.model.response.LayoutBlockList;
import de.rendavia.mticket.model.response.ActionResponse;
import de.rendavia.mticket.request.profile.ProfileRequest;
import de.rendavia.mticket.request.profile.ProfileUpdateRequest;
import de.rendavia.mticket.session.LogoutTask;
import de.rendavia.mticket.session.SessionManager;
import de.tickeos.mobile.android.R;

import java.util.List;

public class CustomerLoginCredentialsFragment extends BaseFragment implements View.OnClickListener,
        TickeosActivity.OnBackPressedListener, LayoutFieldView.FieldListener {


    private static final String LOG_TAG = "CustomerLoginCredentialsFragment";

    // layout references
    private LinearLayout inflationArea;
    /**
     * Large progress views shown while the profile loads; showContent hides them and reveals the
     * form area.
     */
    private ProgressBar progressBar;
    private TextView progressText;

    /**
     * Holds the form blocks inside inflationArea; it is cleared and refilled on every successful
     * load.
     */
    private LayoutBlockManager blockManager;
    /**
     * Stays null until a load returns blocks, so saveData does nothing before the form exists.
     */
    private FieldHandler fieldHandler;

    /**
     * True while loadListener replaces the blocks, so change events fired during that time are
     * ignored by onFieldChanged.
     */
    private boolean initializing;
    /**
     * Only ever set to true, by the first user edit; it then shows the hint after reloads and
     * makes onBackPressed ask about unsaved changes.
     */
    private boolean dataChanged;

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Required for onCreateOptionsMenu to be called, which is where the info item is removed.
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_passwordchange, container, false);

        // save view references
        progressBar = view.findViewById(R.id.tickeos_progressbar_big_bar);
        progressText = view.findViewById(R.id.tickeos_progressbar_big_text);
        inflationArea = view.findViewById(R.id.tickeos_passwordchange_inflation_area);

        mProgressbarHorizontal = view.findViewById(R.id.progressbar_horizontal);
        mProgressbarText = view.findViewById(R.id.progressbar_text);

        // Init customer data layout blocks
        blockManager = new LayoutBlockManager(this, inflationArea, false);

        return view;
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        menu.removeItem(R.id.tickeos_main_menu_info);
    }

    @Override
    protected void setupNavigation() {
        // The save button starts disabled; it is enabled after a load or a field change.
        getNavigationController().reset();
        getNavigationController().setTitle(R.string.headline_passwordchange);
        getNavigationController().setActionButton(getString(R.string.button_save), this);
        getNavigationController().setActionButtonEnabled(false);
        getNavigationController().setInfoText("");
    }

    @Override
    public void onStart() {
        super.onStart();

        // Every start reloads the profile: the form hides behind the progress views and the save
        // button stays disabled until loadListener answers, after which the blocks are rebuilt
        // from server data.
        getNavigationController().setActionButtonEnabled(false);
        updateProgressBar(true, "");
        getNavigationController().setInfoText("");

        final int progressTextId = R.string.progress_passwordchange_fields;

        inflationArea.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        progressText.setText(progressTextId);
        progressText.setVisibility(View.VISIBLE);

        executeRequest(new ProfileRequest(mActivity), loadListener);

        // Routes back presses to onBackPressed so unsaved changes can be caught.
        mActivity.setLocalOnBackPressedListener(this);
    }

    /**
     * Switches from the loading views to the form; both listeners call it.
     */
    public final void showContent() {
        progressBar.setVisibility(View.GONE);
        progressText.setVisibility(View.GONE);

        inflationArea.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(final View v) {
        // collapse keyboard
        final View currentFocus = getLifecycleActivity().getCurrentFocus();
        if (currentFocus != null) {
            currentFocus.clearFocus();
        }

        saveData();
    }

    private void saveData() {
        // Nothing happens until a load has created fieldHandler; after that, the result of
        // validate(true) decides whether the save request is sent.
        if (null != fieldHandler && !fieldHandler.validate(true)) {
            // Disabled so a second save can't start before saveListener answers.
            getNavigationController().setActionButtonEnabled(false);
            // Keeps the screen on while the save runs. It is released on the visible success path
            // and on failure of saveListener.
            WindowFlags.keepScreenOn(getLifecycleActivity());
            updateProgressBar(true, getString(R.string.dialog_progress_wait_passwordchange_save));
            getNavigationController().setInfoText("");
            executeSaveRequest();
        }
    }

    private void executeSaveRequest() {
        // The fields are written into a fresh JsonObject, which becomes the body of the
        // ProfileUpdateRequest.
        final JsonObject data = new JsonObject();
        fieldHandler.writeFields(data, false, false);

        LogCat.v(LOG_TAG, "executeSaveRequest()");

        executeRequest(new ProfileUpdateRequest(mActivity, data), saveListener);
    }

    /**
     * Each call creates and starts its own HttpRequestTask, which reports to the given listener;
     * the task is returned.
     */
    private static <T> HttpRequestTask<T> executeRequest(
            BaseHttpRequest<T> request, HttpRequestTask.ResultListener<T> listener) {
        final HttpRequestTask<T> task = new HttpRequestTask<>(listener);
        task.execute(request);
        return task;
    }

    private final HttpRequestTask.ResultListener<LayoutBlockList> loadListener = new HttpRequestTask.ResultListener<LayoutBlockList>() {
        @Override
        public final void onSuccess(Result2<LayoutBlockList> result) {
            // A result that arrives after the fragment is no longer visible is dropped, leaving
            // the views as they were.
            if (!isVisible()) {
                return;
            }

            showContent();

            updateProgressBar(false, "");
            getNavigationController().setActionButtonEnabled(true);

            // show inline message when user has made changes
            if (dataChanged) {
                getNavigationController().setActionButtonEnabled(true);
                getNavigationController().setInfoText(getString(R.string.customer_data_hint_text));
            }

            // A missing response is only logged, so the form area keeps whatever blocks it had.
            if (null == result.getResponse()) {
                LogCat.e(LOG_TAG, "onRequestResult: reponse object is null");
            } else {
                HttpResponseStatus status = result.getResponse().getStatus();

                // Only an OK status replaces the blocks; any other status keeps the current form
                // and shows an error dialog with a tracked error event.
                if (status.getStatusCode() == HttpResponseStatus.OK) {
                    List blocks = result.getData().getLayoutBlocks();
                    // Prevent onFieldChanged events from marking the data as changed
                    initializing = true;
                    // Remove all blocks
                    blockManager.clearBlocks();
                    // Without blocks in the response, the form is left empty and only an error is
                    // logged.
                    if (null == blocks) {
                        LogCat.e(LOG_TAG, "Server returning invalid response");
                    } else {
                        blockManager.addBlocks(blocks);
                        // This fragment is passed as the FieldListener, so edits in the new fields
                        // reach onFieldChanged.
                        fieldHandler = new SimpleFieldHandler(mActivity, blockManager.getBlocks(), CustomerLoginCredentialsFragment.this);
                        // Cleared only after the handler exists, so change events raised while it
                        // is built are ignored as well.
                        initializing = false;
                    }
                } else {
                    final AlertDialog dialog =
                            ErrorDialog.buildErrorDialog(mActivity, status).create();
                    dialog.show();
                    TrackerRegistry.getTracker().trackErrorEvent("global", ErrorDialog
                            .resolveErrorMessage(getLifecycleActivity(), status, null).toString());
                }
            }
        }

        @Override
        public final void onFailure() {
            // The form stays empty; the profile is loaded again on the next start.
            if (isVisible()) {
                showContent();
                updateProgressBar(false, "");
            }
        }
    };

    private final HttpRequestTask.ResultListener<ActionResponse> saveListener = new HttpRequestTask.ResultListener<ActionResponse>() {
        @Override
        public final void onSuccess(Result2<ActionResponse> result) {
            // Without a response, only a log line is written and nothing else changes.
            if (null == result.getResponse()) {
                LogCat.e(LOG_TAG, "onRequestResult: password change reponse is null");
                return;
            }

            final ActionResponse actionResponse = result.getData();
            final HttpResponseStatus status = result.getResponse().getStatus();

            // With no parsed body, the error dialog is built from the HTTP status alone.
            if (actionResponse == null) {
                final AlertDialog dialog =
                        ErrorDialog.buildErrorDialog(mActivity, status).create();
                dialog.show();
                TrackerRegistry.getTracker().trackErrorEvent("global", ErrorDialog
                        .resolveErrorMessage(getLifecycleActivity(), status, null).toString());
                return;
            }

            // Tells the LOGOUT handling below whether the success dialog will pop the back stack
            // itself.
            boolean backStackPopped = false;
            // UI updates run only while the fragment is visible; the next-action handling below
            // runs either way.
            if (isVisible()) {
                showContent();

                updateProgressBar(false, "");
                WindowFlags.allowScreenOff(getLifecycleActivity());
                getNavigationController().setActionButtonEnabled(true);

                // Success needs an OK status and no field errors; a server message replaces the
                // default text, and a returned username is stored in the session.
                if (status.getStatusCode() == HttpResponseStatus.OK && !actionResponse.hasErrors()) {
                    String saveMessage = getString(R.string.passwordchange_saved_successful_msg);
                    if (actionResponse.hasMessage()) {
                        saveMessage = actionResponse.getMessage();
                    }

                    if (actionResponse.hasUsername()) {
                        SessionManager.setUsername(mActivity, actionResponse.getUsername());
                    }

                    final AlertDialog.Builder builder = InfoDialog.createInfoBuilder(mActivity);
                    builder.setMessage(saveMessage);
                    builder.setTitle(null);
                    // Dismissing the dialog and pressing its neutral button both pop the back
                    // stack; getFragmentManager is checked because it returns null once the
                    // fragment is detached.
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public final void onDismiss(DialogInterface dialog) {
                            // Handle navigation upon dialog dismiss
                            if (getFragmentManager() != null)
                                getFragmentManager().popBackStack();
                        }
                    });
                    BaseDialog.addNeutralButton(builder, R.string.dialog_set,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(DialogInterface dialog, int which) {
                                    if (getFragmentManager() != null)
                                        getFragmentManager().popBackStack();
                                }
                            }
                    ).show();
                    backStackPopped = true; //Backstack will be popped after Dialog is dismissed
                } else {
                    // Field errors are shown on the fields when a handler exists; otherwise the
                    // status goes to an error dialog and the tracker.
                    if (fieldHandler != null && actionResponse.hasErrors()) {
                        fieldHandler.showErrors(actionResponse.getErrors());
                    } else {
                        AlertDialog dialog =
                                ErrorDialog.buildErrorDialog(mActivity, status).create();
                        dialog.show();

                        TrackerRegistry.getTracker().trackErrorEvent("global", ErrorDialog
                                .resolveErrorMessage(getLifecycleActivity(), status, null).toString());
                    }
                }
            }

            // A LOGOUT action, matched case-insensitively, logs out an authenticated user on a
            // background executor and leaves this screen, even when the fragment isn't visible.
            if (actionResponse.getNextAction() != null) {
                if ("LOGOUT".equalsIgnoreCase(actionResponse.getNextAction().getAction())) {
                    LogCat.w(LOG_TAG, "Logout requested by server!");
                    // Falls back to mActivity when the fragment has no context.
                    final Context context = getContext() != null ? getContext() : mActivity;
                    if (context != null && SessionManager.isUserAuthenticated(context)) {
                        new LogoutTask(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                    if (!backStackPopped && getFragmentManager() != null) {
                        // Back stack is not popped by a dialog, so pop it here
                        getFragmentManager().popBackStack();
                    }
                }
            }
        }

        @Override
        public final void onFailure() {
            // Releases the screen-on flag held since saveData and restores the hint and button, so
            // the user can try the save again.
            LogCat.w(LOG_TAG, "onAuthRequired");
            if (getLifecycleActivity() != null) {
                WindowFlags.allowScreenOff(getLifecycleActivity());
            }
            if (isVisible()) {
                updateProgressBar(false, "");
                getNavigationController().setActionButtonEnabled(true);
                getNavigationController().setInfoText(getString(R.string.customer_data_hint_text));
            }
        }
    };

    @Override
    public final void onFieldChanged(LayoutFieldView field) {
        // Edits made while loadListener rebuilds the form are ignored; any later change enables
        // saving and shows the hint.
        if (!initializing) {
            dataChanged = true;
            getNavigationController().setActionButtonEnabled(true);
            getNavigationController().setInfoText(getString(R.string.customer_data_hint_text));
        }
    }

    @Override
    public boolean onBackPressed() {
        // With unsaved changes, the back press is consumed and a dialog offers to save or to
        // leave; returning false lets the default back handling run.
        if (isVisible() && dataChanged) {
            AlertDialog.Builder builder = InfoDialog.createInfoBuilder(mActivity);
            builder.setMessage(
                    getString(R.string.customer_data_save_dialog_text))
                    .setTitle(null);
            builder.setPositiveButton(R.string.button_save, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // collapse keyboard
                    View currentFocus = getLifecycleActivity().getCurrentFocus();
                    if (currentFocus != null) {
                        currentFocus.clearFocus();
                    }
                    // saveData only starts the save; the screen is left later, when the success
                    // dialog is dismissed.
                    saveData();
                }
            });
            builder.setNegativeButton(R.string.customer_data_save_dialog_button_dismiss, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    // Leaves the screen without saving, and the edits are dropped.
                    getFragmentManager().popBackStack();
                }
            });
            builder.setNeutralButton("", null);

            builder.show();
            return true;
        }
        return false;
    }

    @Override
    public boolean isAuthenticationRequired() {
        // Only a logged-in user may open this screen.
        return true;
    }
}
