/*
 * Loads a server-defined form through ConfigRequest, shows each of its layout blocks as a
 * LayoutBlockView, and sends the entered values back through ConfigUpdateRequest. onStart either
 * fetches the form or rebuilds it from the held Layout2. loadCallback stores the result and calls
 * populateFields. populateFields builds the views and a SimpleFieldHandler once. It then applies,
 * in order, saved values, pending values, saved handler state, deferred activity results and
 * passed-in errors. onClick submits the collected form. submitCallback then either confirms
 * success and syncs tickets, or shows field errors or a status error dialog.
 */
package de.rendavia.mticket.fragment.linkexternal;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import de.rendavia.mticket.BaseFragment;
import de.rendavia.mticket.BaseDialog;
import de.rendavia.mticket.ErrorDialog;
import de.rendavia.mticket.InfoDialog;
import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.library.TickeosLibraryFacade;
import de.rendavia.mticket.model.error.ValidationError;
import de.rendavia.mticket.model.response2.ErrorList;
import de.rendavia.mticket.model.response2.Layout2;
import de.rendavia.mticket.model.product.LayoutForm;
import de.rendavia.mticket.request.BaseHttpRequest;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.mticket.request.config.ConfigRequest;
import de.rendavia.mticket.request.config.ConfigUpdateRequest;
import de.rendavia.mticket.tracking.TrackerRegistry;
import de.rendavia.mticket.util.WindowFlags;
import de.rendavia.mticket.view.FieldHandler;
import de.rendavia.mticket.view.FieldIdentifier;
import de.rendavia.mticket.view.LayoutBlockView;
import de.rendavia.mticket.view.SimpleFieldHandler;
import de.rendavia.gson.JsonObject;
import de.rendavia.request.async.HttpRequestTask;
import de.rendavia.request.async.Result2;
import de.tickeos.mobile.android.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Registered in setupNavigation as the listener of the navigation's send button, so pressing Send
 * runs onClick.
 */
public class LinkExternalEntitlementFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Key for the loaded Layout2, used in both the fragment arguments and the saved instance
     * state; the class-name prefix keeps it apart from other fragments' keys.
     */
    public static final String EXTERNAL_ENTITLEMENT = LinkExternalEntitlementFragment.class.getName() + ".EXTERNAL_ENTITLEMENT";

    private LinearLayout inflationArea;
    private ProgressBar progressBar;
    private TextView progressText;

    /**
     * Holds only the submit task, because fetchEntitlement discards the task it starts, so onPause
     * can cancel only a running submit.
     */
    private HttpRequestTask<?> loadTask;

    /**
     * Snapshot of the field values, written in onPause and before each submit; when non-null it
     * makes onStart rebuild the form instead of fetching it, and populateFields refills the fields
     * from it.
     */
    private JsonObject savedFormData;

    private Layout2 entitlement;
    /**
     * Empty until populateFields builds the views; its size check there means the views and
     * handler are created only once per fragment instance.
     */
    private List<LayoutBlockView> fieldViews = new ArrayList<>();
    private FieldHandler fieldHandler;
    /**
     * Written only when a field handler existed at save time, telling onCreate that there is
     * handler state to restore.
     */
    private static final String HAVE_FIELDHANDLER_KEY = LinkExternalEntitlementFragment.class.getName() + ".HAVE_FIELDHANDLER";
    /**
     * Saved bundle kept until populateFields has created the field handler, then passed to
     * restoreState and cleared.
     */
    private Bundle pendingState;
    /**
     * True between onStart and onStop; activity results that arrive outside that window are
     * deferred instead of forwarded.
     */
    private boolean started;
    /**
     * Values for the block named external_entitlement, turned into JSON and filled in by
     * populateFields, then reset to null.
     */
    private HashMap<String, String> pendingValues = null;

    public LinkExternalEntitlementFragment() {
        initArguments();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle args = getArguments();

        if (savedInstanceState != null) {
            if (savedInstanceState.getBoolean(HAVE_FIELDHANDLER_KEY)) {
                // we'll restore this stuff when the views are populated
                pendingState = savedInstanceState;
            }

            // A saved entitlement takes precedence; the arguments are read only when none was
            // saved.
            entitlement = savedInstanceState.getParcelable(EXTERNAL_ENTITLEMENT);
        }

        if (args != null && entitlement == null) {
            entitlement = args.getParcelable(EXTERNAL_ENTITLEMENT);
        }

        if (args != null) {
            // Errors passed in by the caller wait here until populateFields has a handler that can
            // show them.
            pendingErrors = args.getParcelableArrayList("errors");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_link_external_entitlement, container, false);
        inflationArea = (LinearLayout) view.findViewById(R.id.tickeos_external_inflation_area);
        progressBar = (ProgressBar) view.findViewById(R.id.tickeos_progressbar_big_bar);
        progressText = (TextView) view.findViewById(R.id.tickeos_progressbar_big_text);

        // Inherited fields, bound here to this layout's views.
        mProgressbarHorizontal = (RelativeLayout) view.findViewById(R.id.progressbar_horizontal);
        mProgressbarText = (TextView) view.findViewById(R.id.progressbar_text);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // With nothing loaded and nothing saved, the form is requested from the server; otherwise,
        // for example on return after onPause stored savedFormData, the held entitlement is
        // rendered again.
        if (savedFormData == null && entitlement == null) {
            fetchEntitlement();
        } else {
            populateFields();
        }
        // Set before replaying, since onActivityResult forwards results only while started is
        // true.
        started = true;
        replayDeferredActivityResults();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (fieldHandler != null) {
            // Re-initialises the fields on every resume once the handler exists; populateFields
            // does the same when the handler is created while the fragment is already resumed.
            fieldHandler.initializeFields();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Captured as the fragment leaves the foreground. Without a handler this is an empty
        // JsonObject, which is still non-null, so onStart will take the populate path.
        savedFormData = collectFieldData();

        // Only the tracked submit task is cancelled, with interruption allowed.
        if (loadTask != null && loadTask.getStatus() == AsyncTask.Status.RUNNING) {
            loadTask.cancel(true);
        }
    }

    @Override
    public void onStop() {
        started = false;
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Stored separately only when the arguments lack it; loadCallback writes it into the
        // arguments, so it usually survives through them.
        if (getArguments().getParcelable(EXTERNAL_ENTITLEMENT) == null) {
            savedInstanceState.putParcelable(EXTERNAL_ENTITLEMENT, entitlement);
        }

        if (fieldHandler != null) {
            // The marker tells onCreate to keep this bundle for restoreState.
            savedInstanceState.putBoolean(HAVE_FIELDHANDLER_KEY, true);
            fieldHandler.saveState(savedInstanceState);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwarded only while started and with a handler; otherwise queued, then replayed from
        // onStart or populateFields.
        if (fieldHandler != null && started) {
            fieldHandler.onActivityResult(requestCode, resultCode, data);
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            deferActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onFieldActivityResult(FieldIdentifier source, int requestCode, int resultCode, Intent data) {
        if (fieldHandler != null) {
            // Routes a result addressed to one field to the handler; it is dropped when no handler
            // exists yet.
            fieldHandler.handleActivityResult(source, requestCode, resultCode, data);
        }
    }

    @Override
    protected void setupNavigation() {
        getNavigationController().reset();
        getNavigationController().setTitle(getString(R.string.tickeos_option_login_description));
        getNavigationController().setButton(getString(R.string.btn_send), this);
        // Send stays disabled until populateFields creates the field handler.
        getNavigationController().setNextEnabled(false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes the info entry from the menu on this screen.
        menu.removeItem(R.id.tickeos_main_menu_info);
    }

    private void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
        progressText.setVisibility(View.VISIBLE);
        progressText.setText(R.string.progress_external_entitlement_load_fields);
    }

    private void hideProgress() {
        progressBar.setVisibility(View.GONE);
        progressText.setVisibility(View.GONE);
    }

    private ArrayList<ValidationError> pendingErrors = null;

    private void populateFields() {
        // An empty fieldViews means the views were not built yet; a later call, such as onStart
        // after a pause, skips this block and reuses the existing views and handler.
        if (entitlement != null && fieldViews.size() <= 0) {
            fieldViews.clear();
            for (LayoutForm form : entitlement.getLayoutBlocks()) {
                // One view per layout block, in the order the server returned them, with this
                // fragment passed as the listener.
                fieldViews.add(new LayoutBlockView(mActivity, form, this, false));

            }
            // The container is emptied before the views are inserted in list order.
            inflationArea.removeAllViews();
            for (LayoutBlockView fieldView : fieldViews) {
                inflationArea.addView(fieldView);
            }
            hideProgress();

            // create fieldhandler
            fieldHandler = new SimpleFieldHandler(mActivity, fieldViews);

        }

        // Saved values are applied first, so pendingValues and the restored handler state that
        // follow can override matching fields.
        if (fieldHandler != null && savedFormData != null) {
            fieldHandler.fillFields(savedFormData);
        }

        if (pendingValues != null) {
            // Converts the string map through the shared Gson instance; for example {number=123}
            // becomes the JSON object {"number":"123"}.
            final JsonObject form = GsonHolder.getGson().toJsonTree(pendingValues).getAsJsonObject();
            fieldHandler.fillBlock(form, "external_entitlement");
            pendingValues = null;
        }

        // restore instance state
        if (fieldHandler != null && pendingState != null) {
            // Applied after the fills, so the handler's own saved state comes last.
            fieldHandler.restoreState(pendingState);
            pendingState = null;
        }

        // While started, deferred results go to the handler; if no handler could be built, they
        // are discarded rather than kept.
        if (started) {
            // active? post pending results to the fieldHandler
            if (fieldHandler != null) {
                replayDeferredActivityResults();
            } else {
                purgeDeferredActivityResults();
            }
        }

        // Covers a handler created while already resumed, when onResume ran before the handler
        // existed.
        if (isResumed() && fieldHandler != null) {
            fieldHandler.initializeFields();
        }

        // Passed-in errors are shown once, then cleared so a later populate does not repeat them.
        if (fieldHandler != null && pendingErrors != null) {
            showErrors(pendingErrors);
            pendingErrors = null;
        }

        // A handler means the form is usable, so Send is enabled; with no handler and no
        // entitlement, a new fetch starts.
        if (fieldHandler != null) {
            getNavigationController().setNextEnabled(true);
        } else {
            if (entitlement == null) {
                fetchEntitlement();
            }
        }

    }

    final void fetchEntitlement() {
        // Shows both the inherited bar, with empty text, and this layout's spinner with the
        // loading message.
        updateProgressBar(true, "");
        showProgress();
        // The returned task is not kept in loadTask, so onPause leaves the load running;
        // loadCallback guards with isVisible instead.
        executeTask(new ConfigRequest(mActivity), loadCallback);
    }

    private final HttpRequestTask.ResultListener<Layout2> loadCallback = new HttpRequestTask.ResultListener<Layout2>() {
        @Override
        public void onSuccess(Result2<Layout2> result) {
            // Results that arrive while the fragment is not visible are dropped without touching
            // the progress display.
            if (!isVisible()) {
                return;
            }
            updateProgressBar(false, "");
            if (result.getResponse() != null) {
                HttpResponseStatus status = result.getResponse().getStatus();
                if (status.getStatusCode() == HttpResponseStatus.OK) {
                    // Putting it into the arguments lets onCreate recover the form after
                    // recreation, and makes onSaveInstanceState skip saving it separately.
                    entitlement = result.getData();
                    final Bundle args = getArguments();
                    if (args != null) {
                        args.putParcelable(EXTERNAL_ENTITLEMENT, entitlement);
                    }
                    populateFields();
                } else {
                    // On a non-OK status, the error dialog's button pops the back stack, and the
                    // resolved message is sent to the tracker.
                    BaseDialog.addNeutralButton(
                            ErrorDialog.buildErrorDialog(mActivity, status),
                            R.string.dialog_set,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    getFragmentManager().popBackStack();
                                }
                            }).show();
                    TrackerRegistry
                            .getTracker()
                            .trackErrorEvent("global",
                                    ErrorDialog.resolveErrorMessage(
                                            getLifecycleActivity(),
                                            status, null)
                                            .toString());
                }
            } else {
                // With no response at all, the user is offered a retry instead.
                showLoadErrorDialog();
            }
        }

        @Override
        public void onFailure() {
            // do nothing
        }
    };

    /**
     * Starts an async task for the given request and listener, and returns it so the caller may
     * keep it for cancellation.
     */
    private static <T> HttpRequestTask<T> executeTask(BaseHttpRequest<T> request, HttpRequestTask.ResultListener<T> callback) {
        final HttpRequestTask<T> task = new HttpRequestTask<>(callback);
        task.execute(request);
        return task;
    }

    /**
     * Dereferences fieldHandler directly; its only caller checks for a handler first.
     */
    private void showErrors(List<ValidationError> errors) {
        fieldHandler.showErrors(errors);
    }

    @Override
    public void onClick(View v) {
        // Focus is cleared first so the edited field's focus-change handling runs before
        // validation and collection.
        View focus = getLifecycleActivity().getCurrentFocus();
        if (focus != null) {
            focus.clearFocus();
        }
        if (fieldHandler != null) {
            // The request is built only when validate(true) returns false; the form is also kept
            // in savedFormData so a pause during the request keeps the entries.
            if (!fieldHandler.validate(true)) {
                JsonObject formData = collectFieldData();
                savedFormData = formData;
                // Send is disabled and the screen kept on until submitCallback re-enables them.
                getNavigationController().setNextEnabled(false);
                WindowFlags.keepScreenOn(getLifecycleActivity());
                updateProgressBar(true, getString(R.string.dialog_progress_wait_message_customer_data));

                BaseHttpRequest<ErrorList> request = new ConfigUpdateRequest(mActivity, formData);
                // Stored so onPause can cancel a submit still in flight.
                loadTask = executeTask(request, submitCallback);
            }
        }

    }

    private JsonObject collectFieldData() {
        final JsonObject form = new JsonObject();
        if (fieldHandler != null) {
            // Both flags are passed as false; with no handler the result stays an empty object.
            fieldHandler.writeFields(form, false, false);
        }
        return form;
    }

    /**
     * Handles the reply to a submit: success, field-level errors, or a status error.
     */
    private final HttpRequestTask.ResultListener<ErrorList> submitCallback = new HttpRequestTask.ResultListener<ErrorList>() {
        @Override
        public void onSuccess(Result2<ErrorList> result) {
            if (!isVisible()) {
                return;
            }
            updateProgressBar(false, "");
            WindowFlags.allowScreenOff(getLifecycleActivity());
            getNavigationController().setNextEnabled(true);

            // A missing response is only logged; no dialog is shown.
            if (result.getResponse() == null) {
                LogCat.e("LinkExternalEntitlementFragment", "onRequestResult: password change reponse is null");
                return;
            }

            HttpResponseStatus status = result.getResponse().getStatus();
            // With no parsed body, the status alone drives the error dialog and the tracking.
            if (result.getData() == null) {
                ErrorDialog.buildErrorDialog(mActivity, status).show();
                TrackerRegistry
                        .getTracker()
                        .trackErrorEvent("global",
                                ErrorDialog.resolveErrorMessage(
                                        getLifecycleActivity(),
                                        status, null)
                                        .toString());
                return;
            }

            ErrorList errorsContainer = result.getData();
            // Success needs both an OK status and an empty error list; for example, an OK reply
            // carrying one validation error goes to the else branch and marks that field.
            if (status.getStatusCode() == HttpResponseStatus.OK && !errorsContainer.hasErrors()) {
                // show entitlement successfully linked dialog
                String successMessage = getString(R.string.external_entitlement_successful_msg);
                AlertDialog.Builder mBuilder = InfoDialog
                        .createInfoBuilder(mActivity)
                        .setMessage(successMessage)
                        .setTitle(getString(R.string.external_entitlement_successful_title));

                BaseDialog
                        .addNeutralButton(mBuilder,
                                R.string.dialog_set,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Confirming the success dialog returns to the start of
                                        // the fragment stack.
                                        mActivity.getEosFragmentManager()
                                                .popToStart();
                                    }
                                })
                        .show();

                // Starts a ticket sync right away, without waiting for the user to close the
                // dialog.
                TickeosLibraryFacade.syncTickets(getLifecycleActivity(), true, false, true);
                return;
            } else {
                // Field errors go to the handler; any other failure, or errors with no handler,
                // shows a status error dialog and is tracked.
                if (fieldHandler != null && errorsContainer.hasErrors()) {
                    fieldHandler.showErrors(errorsContainer.getErrors());
                } else {
                    ErrorDialog.buildErrorDialog(mActivity, status).show();
                    TrackerRegistry
                            .getTracker()
                            .trackErrorEvent("global",
                                    ErrorDialog.resolveErrorMessage(
                                            getLifecycleActivity(),
                                            status, null)
                                            .toString());
                }
            }
        }

        @Override
        public void onFailure() {
            // do nothing
        }
    };

    @Override
    public void notifyFieldPermissionRequired(String permission) {
        super.notifyFieldPermissionRequired(permission);
        // While resumed, the permission request starts at once; otherwise only the superclass call
        // is made.
        if (isResumed()) {
            requestRequiredPermissionsNow();
        }
    }

    // loading the fields returned no response: offer a retry or leave the screen
    private void showLoadErrorDialog() {
        new AlertDialog.Builder(mActivity)
                .setTitle(R.string.error_external_entitlement_title)
                .setMessage(R.string.error_external_entitlement_msg)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the dialog, for example with the back key, leaves the screen
                        // just as the negative button does.
                        getEosFragmentManager().navigateBack();
                    }
                })
                .setPositiveButton(R.string.dialog_set, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A retry restarts the whole load, including the progress display.
                        fetchEntitlement();
                    }
                })
                .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getEosFragmentManager().navigateBack();
                    }
                }).show();
        // Tracked each time the dialog is shown, using the fixed message text.
        TrackerRegistry.getTracker().trackErrorEvent("global", getString(R.string.error_external_entitlement_msg));
    }

    @Override
    public boolean isAuthenticationRequired() {
        return true;
    }
}
