/*
 * Shows an editable customer-data form built from an AuthenticatedLayout and sends the entered
 * values back to the backend. The layout comes from saved state, from the fragment arguments, or,
 * when neither has one, from a CustomerStatusRequest whose statusListener stores it and calls
 * populateForm. populateForm builds one LayoutBlockView per layout block and wraps them in a
 * SimpleFieldHandler. It then applies what was held back until fields existed: cached JSON,
 * contact data, saved field state, activity results, permission requests and validation errors.
 * Submitting validates the fields, writes them into a JsonObject and runs a CustomerUpdateRequest,
 * after which submitListener shows errors, an address-suggestion dialog or a message, or pops the
 * back stack and delivers the username and password. The populating flag keeps values written by
 * code from counting as user edits.
 */
package de.rendavia.mticket.fragment.customerdata;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import de.rendavia.gson.JsonObject;
import de.rendavia.mticket.BaseFragment;
import de.rendavia.mticket.BaseDialog;
import de.rendavia.mticket.ContactDataLoader;
import de.rendavia.mticket.ErrorDialog;
import de.rendavia.mticket.InfoDialog;
import de.rendavia.mticket.TickeosActivity;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.common.PermissionUtils;
import de.rendavia.mticket.model.customer.AddressSuggestions;
import de.rendavia.mticket.model.customer.AuthenticatedLayout;
import de.rendavia.mticket.model.customer.CustomerResponse;
import de.rendavia.mticket.model.customer.OptionParameter;
import de.rendavia.mticket.model.error.ValidationError;
import de.rendavia.mticket.model.error.ValidationTarget;
import de.rendavia.mticket.model.product.LayoutForm;
import de.rendavia.mticket.request.BaseHttpRequest;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.mticket.request.customer.CustomerStatusRequest;
import de.rendavia.mticket.request.customer.CustomerUpdateRequest;
import de.rendavia.mticket.session.MobileShopAuthType;
import de.rendavia.mticket.session.SessionManager;
import de.rendavia.mticket.tracking.TrackerRegistry;
import de.rendavia.mticket.util.ViewUtils;
import de.rendavia.mticket.util.WindowFlags;
import de.rendavia.mticket.view.FieldHandler;
import de.rendavia.mticket.view.FieldIdentifier;
import de.rendavia.mticket.view.LayoutBlockView;
import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.SimpleFieldHandler;
import de.rendavia.mticket.view.field.ProfileImageField;
import de.rendavia.request.async.HttpRequestTask;
import de.rendavia.request.async.Result2;
import de.tickeos.mobile.android.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Loads and submits MobileShop customer data.
 */
public class CustomerDataFragment extends BaseFragment implements View.OnClickListener,
        AdapterView.OnItemClickListener, TickeosActivity.OnBackPressedListener, LayoutFieldView.FieldListener {

    /**
     * Bundle key for the AuthenticatedLayout, used both in the fragment arguments and in the saved
     * instance state.
     */
    public static final String CUSTOMER_DATA_KEY = CustomerDataFragment.class.getName() + ".CUSTOMER_DATA";

    /**
     * Arguments/settings.
     */
    private static final String FIELD_HANDLER_KEY = CustomerDataFragment.class.getName() + ".HAVE_FIELDHANDLER";

    /**
     * Places where the profile photo field may live, checked one after another by fillContactData
     * and by the camera-permission handler, so a layout that uses any of these three block names
     * still gets its picture set or its camera started.
     */
    private static final ValidationTarget[] PHOTO_FIELDS =
            new ValidationTarget[] { new FieldIdentifier(null, "customer_photo", "photo"),
                    new FieldIdentifier(null, "customer", "photo"), new FieldIdentifier(null, "fields", "photo") };

    /**
     * UI elements.
     */
    private AlertDialog suggestionDialog;
    /**
     * Hidden while loading and shown again by hideLoading; also handed to ViewUtils so validation
     * failures scroll to the first bad field.
     */
    private ScrollView scrollView;
    private LinearLayout inflationArea;
    private ProgressBar bigProgressBar;
    private TextView bigProgressText;

    /**
     * Data & state.
     */
    private FieldHandler fieldHandler;
    /**
     * Copied from the layout's isUsedAuthentication, both in onCreate and after a fresh load;
     * besides being reported to the base class, it hides the fill-with-contact button when true.
     */
    private boolean authenticationRequired;

    /**
     * Snapshot of the form values, taken in onPause and before each submit; populateForm refills
     * the fields from it after the view is rebuilt, and onItemClick edits it in place before
     * sending it again.
     */
    private JsonObject customerJson;
    private AuthenticatedLayout authenticatedLayout;
    /**
     * Holds only the update request, so onPause can cancel a running submit; the status request
     * started by loadCustomerData is not stored here.
     */
    private HttpRequestTask<?> requestTask;
    /**
     * True between onStart and onStop; activity results and contact data that arrive while it is
     * false are held back and applied later.
     */
    private boolean started;
    /**
     * Saved bundle whose field state is restored by populateForm once a field handler exists, then
     * cleared so it is applied once only.
     */
    private Bundle pendingState;
    private List<LayoutBlockView> blockViews = new ArrayList<>();
    /**
     * Set only by user edits while authenticated; it makes onBackPressed ask whether to save, and
     * populateForm re-shows the hint while it stays true.
     */
    private boolean changed;
    /**
     * True while code writes into the fields, so onFieldChanged does not treat those writes as
     * user edits.
     */
    private boolean populating;
    /**
     * Contact data that arrived while stopped; populateForm applies and clears it.
     */
    private HashMap<String, String> pendingContactData = null;
    /**
     * Tracking label for the save button, chosen in setupNavigation between the edit and sign-up
     * variants; empty until then.
     */
    private String trackingSaveEvent = "";

    /**
     * onSaveInstanceState reads getArguments() without a null check, so the arguments bundle is
     * set up as soon as the fragment is built.
     */
    public CustomerDataFragment() {
        initArguments();
    }

    /**
     * Errors and layout go into the arguments so they outlive recreation; onCreate reads them
     * back, and populateForm shows the errors once the fields exist.
     */
    public CustomerDataFragment(ArrayList<ValidationError> errors, AuthenticatedLayout authenticatedLayout) {
        initArguments().putParcelableArrayList("errors", errors);
        initArguments().putParcelable(CUSTOMER_DATA_KEY, authenticatedLayout);

    }

    /**
     * AdapterView
     */
    private CustomerDataSuggestionAdapter suggestionAdapter;
    /**
     * Errors waiting for the field handler; shown and cleared at the end of populateForm.
     */
    private ArrayList<ValidationError> pendingErrors = null;

    /**
     * A layout from saved state wins over one from the arguments, and the arguments serve as
     * fallback. The errors are read from the arguments on every creation, so they are shown again
     * after the fragment is recreated.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        Bundle args = getArguments();

        if (savedInstanceState != null) {

            // The flag is written only when a field handler existed at save time, so only then is
            // there field state worth restoring.
            if (savedInstanceState.getBoolean(FIELD_HANDLER_KEY)) {
                pendingState = savedInstanceState;
            }

            authenticatedLayout = savedInstanceState.getParcelable(CUSTOMER_DATA_KEY);
        }

        if (args != null) {
            // onSaveInstanceState skips the layout when the arguments already hold one, so in that
            // case it is found only here.
            if (authenticatedLayout == null) {
                authenticatedLayout = args.getParcelable(CUSTOMER_DATA_KEY);
            }
        }

        // Without a layout, authenticationRequired stays false until statusListener sets it after
        // loading.
        if (authenticatedLayout != null) {
            authenticationRequired = authenticatedLayout.isUsedAuthentication();
        }

        if (args != null) {
            pendingErrors = args.getParcelableArrayList("errors");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_customerdata, container, false);

        scrollView = (ScrollView) view.findViewById(R.id.tickeos_account_scrollview);
        inflationArea = (LinearLayout) view.findViewById(R.id.tickeos_account_inflation_area);

        bigProgressBar = (ProgressBar) view.findViewById(R.id.tickeos_progressbar_big_bar);
        bigProgressText = (TextView) view.findViewById(R.id.tickeos_progressbar_big_text);

        mProgressbarHorizontal = (RelativeLayout) view.findViewById(R.id.progressbar_horizontal);
        mProgressbarText = (TextView) view.findViewById(R.id.progressbar_text);

        // Replaces the value chosen in onCreate with this call's bundle, which is null when no
        // state was saved.
        pendingState = savedInstanceState;

        // With neither cached values nor a layout the data is fetched first; otherwise the form is
        // built from what is held. If only customerJson is set, populateForm ends up calling
        // loadCustomerData itself.
        if (customerJson == null && authenticatedLayout == null) {
            loadCustomerData();
        } else {
            populateForm();
        }

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        started = true;
        // Now that started is true, activity results deferred while stopped can be handed to the
        // field handler.
        replayDeferredActivityResults();
        // Routes back presses to onBackPressed while this fragment is started.
        mActivity.setLocalOnBackPressedListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Only when the form already exists; otherwise populateForm does the same once it builds
        // the handler while resumed.
        if (fieldHandler != null) {
            fieldHandler.initializeFields();
            requestRequiredPermissionsNow();
        }

        if (getContext() != null) {
            // A fully authenticated session is tracked as viewing customer data, any other as
            // viewing the registration form.
            if (SessionManager.isFullyAuthenticated(getContext())) {
                TrackerRegistry.getTracker()
                        .trackPageEvent((Activity) getContext(), getString(R.string.tickeos_tracking_view_customer_data));
            } else {
                TrackerRegistry.getTracker()
                        .trackPageEvent((Activity) getContext(), getString(R.string.tickeos_tracking_view_native_register));
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Keeps the current values so they can be refilled if the view is rebuilt; with no handler
        // this stores an empty object.
        customerJson = buildCustomerJson();

        // A submit that is still running is cancelled; its listener would otherwise deliver into a
        // paused fragment.
        if (requestTask != null && requestTask.getStatus() == AsyncTask.Status.RUNNING) {
            requestTask.cancel(true);
        }
    }

    @Override
    public void onStop() {
        // Cleared before super so nothing deferred is applied while stopping.
        started = false;
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // The suggestion dialog is closed so it does not outlive the fragment, and the shared hint
        // text is reset.
        dismissSuggestionDialog();

        getNavigationController().setHintText("");
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only stored here when the arguments lack a layout, because onCreate already falls back
        // to the arguments; statusListener also writes a freshly loaded layout into the arguments.
        if (getArguments().getParcelable(CUSTOMER_DATA_KEY) == null) {
            outState.putParcelable(CUSTOMER_DATA_KEY, authenticatedLayout);
        }

        if (fieldHandler != null) {
            // Tells onCreate to keep this bundle as pendingState for restoring the fields.
            outState.putBoolean(FIELD_HANDLER_KEY, true);
            fieldHandler.saveState(outState);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that come before the handler exists or while stopped are deferred; onStart or
        // populateForm replays them later.
        if (fieldHandler != null && started) {
            fieldHandler.onActivityResult(requestCode, resultCode, data);
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            deferActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onFieldActivityResult(FieldIdentifier id, int requestCode, int resultCode, Intent data) {
        // Results meant for one field are passed on only when the form exists; otherwise they are
        // dropped.
        if (fieldHandler != null) {
            fieldHandler.handleActivityResult(id, requestCode, resultCode, data);
        }
    }

    @Override
    protected void setupNavigation() {
        getNavigationController().reset();

        String title;
        String buttonName;

        // Edit mode needs a non-anonymous auth type and an authenticated session; an anonymous
        // session, even when authenticated, gets the sign-up title, button and tracking label.
        if (SessionManager.getAuthType(getContext()) != MobileShopAuthType.ANONYMOUS &&
                SessionManager.isAuthenticated(getContext())) {
            title = getString(R.string.customer_data_logged_in_title);
            buttonName = getString(R.string.change_sign);
            trackingSaveEvent = getString(R.string.tickeos_tracking_customer_data_save);

        } else {
            title = getString(R.string.customer_data_title);
            buttonName = getString(R.string.sign_up);
            trackingSaveEvent = getString(R.string.tickeos_tracking_sign_up_save);
        }

        getNavigationController().setTitle(title);
        // The action button calls back into onClick, which treats any view other than the contact
        // button as a save.
        getNavigationController().setActionButton(buttonName, this);
        getNavigationController().setHintText("");
    }

    @Override
    public boolean isAuthenticationRequired() {
        return authenticationRequired;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The info entry is removed from the menu while this fragment is shown.
        menu.removeItem(R.id.tickeos_main_menu_info);
    }

    private void showLoading(@NonNull Context context) {
        bigProgressBar.setVisibility(View.VISIBLE);
        bigProgressText.setVisibility(View.VISIBLE);
        scrollView.setVisibility(View.GONE);

        // The loading text depends on whether the session is fully authenticated.
        int stringId = SessionManager.isFullyAuthenticated(context) ? R.string.progress_customerdata_load_loggedin :
                R.string.progress_customerdata_load_loggedout;
        bigProgressText.setText(stringId);
    }

    private void hideLoading() {
        bigProgressBar.setVisibility(View.GONE);
        bigProgressText.setVisibility(View.GONE);
        scrollView.setVisibility(View.VISIBLE);
    }

    /**
     * Order matters: values from customerJson are filled first, contact data then overrides them,
     * and saved field state is restored last, so it wins over both. Deferred results, permissions
     * and errors come after that, because they all need the field handler. blockViews is cleared
     * first so repeated calls do not stack duplicate blocks.
     */
    private void populateForm() {
        populating = true;
        if (authenticatedLayout != null) {
            blockViews.clear();
            for (LayoutForm layout : authenticatedLayout.getLayoutBlocks()) {
                LayoutBlockView blockView = new LayoutBlockView(mActivity, layout, this, false);
                blockViews.add(blockView);
            }

            inflationArea.removeAllViews();
            // The contact button needs no authentication requirement, a backend with an address
            // book and a granted contacts permission; it is added before the blocks so it sits at
            // the top.
            if (!authenticationRequired && BackendManager.getActiveBackend()
                    .hasAddressBook() && PermissionUtils.hasContactsPermission(getLifecycleActivity())) {
                LayoutInflater inflater = LayoutInflater.from(getLifecycleActivity());
                View contactButton = inflater.inflate(R.layout.tickeos_block_fillwithcontact, inflationArea, false);
                contactButton.findViewById(R.id.tickeos_fillwithcontact).setOnClickListener(this);
                inflationArea.addView(contactButton);
            }

            for (LayoutBlockView blockView : blockViews) {
                inflationArea.addView(blockView);
            }
            hideLoading();

            // A new handler replaces any earlier one each time the form is built, so all later
            // steps work on the current views.
            fieldHandler = new SimpleFieldHandler(mActivity, blockViews, this);
        }

        if (fieldHandler != null && customerJson != null) {
            fieldHandler.fillFields(customerJson);
        }

        if (pendingContactData != null) {
            fillContactData(pendingContactData);
            pendingContactData = null;
        }

        if (fieldHandler != null && pendingState != null) {
            fieldHandler.restoreState(pendingState);
            pendingState = null;
        }

        // When started, deferred results are replayed if there is a handler to receive them and
        // purged if not.
        if (started) {
            if (fieldHandler != null) {
                replayDeferredActivityResults();
            } else {
                purgeDeferredActivityResults();
            }
        }

        // If not yet resumed, onResume does this instead.
        if (isResumed() && fieldHandler != null) {
            fieldHandler.initializeFields();
            requestRequiredPermissionsNow();
        }

        if (pendingErrors != null) {
            showErrors(pendingErrors);
            pendingErrors = null;
        }

        if (fieldHandler != null) {
            // A change made before the view was rebuilt keeps the save button enabled and the hint
            // visible.
            if (changed) {
                getNavigationController().setActionButtonEnabled(true);
                getNavigationController().setHintText(getString(R.string.customer_data_hint_text));
            }
        } else {
            // No handler and no layout means nothing could be shown, so the layout is loaded;
            // statusListener then calls populateForm again.
            if (authenticatedLayout == null)
                loadCustomerData();
        }

        populating = false;
    }

    /**
     * The progress UI is shown only while attached to a context. The task is not kept in
     * requestTask, so onPause does not cancel it, and its result goes to statusListener.
     */
    final void loadCustomerData() {
        if (getContext() != null) {
            updateProgressBar(true, "");
            showLoading(getContext());
        }
        HttpRequestTask.ResultListener<AuthenticatedLayout> listener;
        listener = statusListener;
        startRequest(new CustomerStatusRequest(mActivity), listener);
    }

    private void submitCustomerData(JsonObject customerData) {
        // The action button stays disabled and the screen kept on until submitListener re-enables
        // them.
        getNavigationController().setActionButtonEnabled(false);
        WindowFlags.keepScreenOn(getLifecycleActivity());
        String progressMessage = getString(R.string.dialog_progress_wait_message_customer_data);
        updateProgressBar(true, progressMessage);

        HttpRequestTask.ResultListener<CustomerResponse> listener = submitListener;
        CustomerUpdateRequest request = new CustomerUpdateRequest(mActivity, customerData);

        requestTask = startRequest(request, listener);
    }

    /**
     * Runs the request on a new HttpRequestTask and returns it so the caller may keep it for
     * cancelling.
     */
    private static <T> HttpRequestTask<T> startRequest(BaseHttpRequest<T> request,
            HttpRequestTask.ResultListener<T> resultListener) {
        HttpRequestTask<T> task = new HttpRequestTask<>(resultListener);
        task.execute(request);
        return task;
    }

    public final void showErrors(List<ValidationError> validationErrors) {
        // Needs a field handler; callers reach here only after the form was built.
        fieldHandler.showErrors(validationErrors);
        ViewUtils.scrollToErrorField(fieldHandler, scrollView);
    }

    @Override
    public void onClick(View v) {
        // generic on-click handler use for all views
        View focusView = getLifecycleActivity().getCurrentFocus();
        if (focusView != null) {
            focusView.clearFocus();
        }

        if (v.getId() == R.id.tickeos_fillwithcontact) {
            showContactPicker();
        } else {
            TrackerRegistry.getTracker().trackButtonEvent(trackingSaveEvent);
            submit();
        }
    }

    private void submit() {

        if (fieldHandler == null) {
            return;
        }

        // When validate(true) returns false the values are written to JSON and sent; otherwise the
        // view scrolls to the first error field.
        if (!fieldHandler.validate(true)) {
            customerJson = buildCustomerJson();
            submitCustomerData(customerJson);
        } else {
            ViewUtils.scrollToErrorField(fieldHandler, scrollView);
        }
    }

    private JsonObject buildCustomerJson() {
        JsonObject customerData = new JsonObject();

        if (fieldHandler != null) {
            // Writing fields may fire field-change callbacks, and populating keeps them from
            // marking the form as changed. With no handler an empty object is returned.
            populating = true;
            fieldHandler.writeFields(customerData, false, false);
            populating = false;
        }

        return customerData;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Each parameter of the picked suggestion overwrites a value only if its block and its key
        // already exist in customerJson; no new keys are added. For example, a parameter in block
        // "customer" named "zip" replaces customer.zip only when that key is already there. The
        // edited snapshot is then sent again and the dialog closed.
        for (OptionParameter optionParameter : suggestionAdapter.getSuggestion(position).getParameters()) {
            // check if block exists
            if (customerJson.has(optionParameter.getRequestBlock())) {
                JsonObject suggestionJsonObject =
                        customerJson.get(optionParameter.getRequestBlock()).getAsJsonObject();
                if (suggestionJsonObject.has(optionParameter.getName())) {
                    // override with the suggestion values
                    suggestionJsonObject.addProperty(optionParameter.getName(), optionParameter.getValue());
                }
            }
        }
        submitCustomerData(customerJson);
        dismissSuggestionDialog();
    }

    @Override
    protected void onContactDataReceived(HashMap<String, String> contactData) {
        // Contact data that arrives while stopped is kept and applied by populateForm.
        if (started) {
            fillContactData(contactData);
        } else {
            this.pendingContactData = contactData;
        }
    }

    @Override
    public void notifyFieldPermissionRequired(String permission) {
        super.notifyFieldPermissionRequired(permission);

        // When not resumed, onResume or populateForm makes the request later.
        if (isResumed()) {
            requestRequiredPermissionsNow();
        }
    }

    private void fillContactData(HashMap<String, String> contact) {
        // The contact map becomes a JSON object whose keys fill the "customer" block; populating
        // keeps these writes from counting as edits.
        JsonObject jsonObject = GsonHolder.getGson().toJsonTree(contact).getAsJsonObject();
        populating = true;
        fieldHandler.fillBlock(jsonObject, "customer");
        populating = false;

        // Phone and photo are set apart from the block fill, and the photo on every PHOTO_FIELDS
        // target the handler has.
        ContactDataLoader.fillPhoneField(contact, fieldHandler);

        for (ValidationTarget photoField : PHOTO_FIELDS) {
            ContactDataLoader.setPicture(contact, fieldHandler, photoField);
        }
    }

    /**
     * Receives the layout load. Results that come while the fragment is not visible are ignored,
     * which leaves the form unbuilt until the next load.
     */
    private final HttpRequestTask.ResultListener<AuthenticatedLayout> statusListener =
            new HttpRequestTask.ResultListener<AuthenticatedLayout>() {

        @Override
        public void onSuccess(final Result2<AuthenticatedLayout> result) {
            if (!isVisible()) {
                return;
            }
            updateProgressBar(false, "");

            // No response at all: a dialog offers to retry, and cancelling it or choosing the
            // negative button leaves the screen.
            if (result.getResponse() == null) {
                new AlertDialog.Builder(mActivity)
                        .setTitle(R.string.customer_data_get_error_title)
                        .setMessage(R.string.customer_data_get_error_msg)
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        getEosFragmentManager().popBackStack();
                                    }
                                })
                        .setPositiveButton(
                                R.string.dialog_set, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        loadCustomerData();
                                    }
                                })
                        .setNegativeButton(
                                R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        getEosFragmentManager().popBackStack();
                                    }
                                })
                        .show();
                return;
            }
            HttpResponseStatus status = result.getResponse().getStatus();
            // A non-OK status shows an error dialog whose button leaves the screen, and the
            // resolved message is tracked as a global error.
            if (status.getStatusCode() != HttpResponseStatus.OK) {
                AlertDialog.Builder dialog = ErrorDialog.buildErrorDialog(mActivity, status);
                BaseDialog.addNeutralButton(dialog, R.string.dialog_set,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface d, int id) {
                                getFragmentManager().popBackStack();
                            }
                        }).show();
                TrackerRegistry.getTracker()
                        .trackErrorEvent("global", ErrorDialog.resolveErrorMessage(getLifecycleActivity(), status, null)
                                .toString());
                return;
            }

            authenticatedLayout = result.getData();
            authenticationRequired = authenticatedLayout.isUsedAuthentication();
            Bundle args = getArguments();

            if (args != null) {
                // Kept in the arguments so a recreated fragment reuses the layout without a new
                // request.
                args.putParcelable(CUSTOMER_DATA_KEY, authenticatedLayout);
            }

            populateForm();
        }

        @Override
        public void onFailure() {
            LogCat.w("CustomerDataFragment", "onAuthRequired");
        }
    };

    /**
     * Handles the submit result only while visible, first undoing the progress bar, screen-on flag
     * and disabled button from submitCustomerData.
     */
    private final HttpRequestTask.ResultListener<CustomerResponse> submitListener =
            new HttpRequestTask.ResultListener<CustomerResponse>() {

        @Override
        public void onSuccess(final Result2<CustomerResponse> result) {
            if (!isVisible()) {
                return;
            }
            updateProgressBar(false, "");
            WindowFlags.allowScreenOff(getLifecycleActivity());
            getNavigationController().setActionButtonEnabled(true);

            if (result.getData() != null) {
                CustomerResponse res = result.getData();
                if (res.hasErrors()) {
                    // Address suggestions are shown as a pickable list; the adapter is made once
                    // and reused, and its data is replaced on each showing. Picking an entry goes
                    // to onItemClick.
                    if (res.hasAddressSuggestionError()) {
                        AddressSuggestions suggestions = res.getSuggestions();

                        AlertDialog.Builder alert = new AlertDialog.Builder(getLifecycleActivity());
                        alert.setTitle(suggestions.getTitle());

                        LinearLayout suggestionDialogLayout =
                                (LinearLayout) LayoutInflater.from(mActivity)
                                        .inflate(R.layout.suggestion_list_dialog, (ViewGroup) getView(), false);

                        TextView descView =
                                (TextView) suggestionDialogLayout.findViewById(R.id.suggestion_dialog_description);
                        descView.setText(suggestions.getDescription());

                        ListView suggestionListView =
                                (ListView) suggestionDialogLayout.findViewById(R.id.suggestion_dialog_list);

                        if (suggestionAdapter == null) {
                            suggestionAdapter = new CustomerDataSuggestionAdapter(mActivity, suggestions);
                        }

                        if (suggestions != null) {
                            suggestionAdapter.setCustomerData(suggestions);
                        }

                        suggestionListView.setOnItemClickListener(CustomerDataFragment.this);

                        suggestionListView.setAdapter(suggestionAdapter);

                        alert.setView(suggestionDialogLayout);

                        suggestionDialog = alert.show();

                    } else {
                        // Other errors are marked on their fields.
                        showErrors(res.getErrors());
                    }
                } else {
                    // Suggestions without errors get the same list dialog as an address-suggestion
                    // error.
                    if (res.hasSuggestions()) {
                        AddressSuggestions suggestions = res.getSuggestions();

                        AlertDialog.Builder alert = new AlertDialog.Builder(getLifecycleActivity());
                        alert.setTitle(suggestions.getTitle());

                        LinearLayout suggestionDialogLayout =
                                (LinearLayout) LayoutInflater.from(mActivity)
                                        .inflate(R.layout.suggestion_list_dialog, (ViewGroup) getView(), false);

                        TextView descView =
                                (TextView) suggestionDialogLayout.findViewById(R.id.suggestion_dialog_description);
                        descView.setText(suggestions.getDescription());

                        ListView suggestionListView =
                                (ListView) suggestionDialogLayout.findViewById(R.id.suggestion_dialog_list);

                        if (suggestionAdapter == null) {
                            suggestionAdapter = new CustomerDataSuggestionAdapter(mActivity, suggestions);
                        }

                        if (suggestions != null) {
                            suggestionAdapter.setCustomerData(suggestions);
                        }

                        suggestionListView.setOnItemClickListener(CustomerDataFragment.this);

                        suggestionListView.setAdapter(suggestionAdapter);

                        alert.setView(suggestionDialogLayout);

                        suggestionDialog = alert.show();

                    } else if (res.hasMessage()) {
                        // A message is shown in a dialog that cannot be cancelled; only its button
                        // leaves the screen and delivers the new username and password.
                        AlertDialog.Builder alertDialog =
                                new AlertDialog.Builder(mActivity).setMessage(res.getMessage());
                        BaseDialog.addNeutralButton(alertDialog, R.string.dialog_set,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                // The sign-up completion is tracked only when the
                                                // session is not yet fully authenticated.
                                                if (getContext() != null && !SessionManager.isFullyAuthenticated(getContext())) {
                                                    String label = getString(R.string.tickeos_tracking_sign_up_success_done);
                                                    TrackerRegistry.getTracker().trackButtonEvent(label);
                                                }
                                                getFragmentManager().popBackStack();
                                                Intent data = new Intent();
                                                data.putExtra("customerUsername", res.getUsername());
                                                data.putExtra("customerPassword", res.getPassword());
                                                deliverResult(Activity.RESULT_OK, data);
                                            }
                                        })
                                .setCancelable(false)
                                .show();
                    } else {
                        // Plain success leaves the screen at once, delivering the username and
                        // password as the result.
                        if (getContext() != null && !SessionManager.isFullyAuthenticated(getContext())) {
                            String label = getString(R.string.tickeos_tracking_sign_up_success_done);
                            TrackerRegistry.getTracker().trackButtonEvent(label);
                        }
                        getFragmentManager().popBackStack();
                        Intent data = new Intent();
                        data.putExtra("customerUsername", res.getUsername());
                        data.putExtra("customerPassword", res.getPassword());
                        deliverResult(Activity.RESULT_OK, data);
                    }
                }
            } else if (result.getResponse() != null) {
                // No parsed data but a response: its status goes to the shared error handling.
                onError(result.getResponse().getStatus());

            } else {
                String message = getLifecycleActivity().getString(R.string.error_unknown_try_again);
            }
        }

        @Override
        public void onFailure() {
        }
    };

    private void dismissSuggestionDialog() {
        // The reference is cleared so later calls and onDestroy do nothing.
        if (suggestionDialog != null) {
            suggestionDialog.dismiss();
            suggestionDialog = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
            @NonNull int[] grantResults) {
        // For request code 12, every CAMERA permission that was granted starts the camera on each
        // photo field found in the form, and the base class then handles the result too.
        if (requestCode == 12) {
            LogCat.v("CustomerDataFragment", "CameraPermissionResult RequestCode: " + String.valueOf(requestCode));
            for (int i = 0; i < permissions.length; i++) {
                if (permissions[i].equals(Manifest.permission.CAMERA) && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    for (ValidationTarget photoField : PHOTO_FIELDS) {
                        ProfileImageField field = ContactDataLoader.findPictureField(fieldHandler, photoField);
                        if (field != null) {
                            field.launchCamera();
                        }
                    }
                }
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    }

    @Override
    public final void onFieldChanged(LayoutFieldView view) {
        // Any change, including one written by code, enables the save button; only user edits
        // while authenticated mark the form as changed and show the hint.
        getNavigationController().setActionButtonEnabled(true);
        if (!populating && SessionManager.isAuthenticated(getContext())) {
            changed = true;
            getNavigationController().setHintText(getString(R.string.customer_data_hint_text));
        }
    }

    @Override
    public boolean onBackPressed() {
        // Focus is cleared first, as in onClick.
        if (getLifecycleActivity() != null ) {
            View focusView = getLifecycleActivity().getCurrentFocus();
            if (focusView != null) {
                focusView.clearFocus();
            }
        }

        // Returning false lets the default back handling go on; unsaved changes instead consume
        // the press and ask the user.
        if (!isVisible() || !changed) {
            return false;
        }

        AlertDialog.Builder builder = InfoDialog.createInfoBuilder(mActivity)
                .setMessage(getString(R.string.customer_data_save_dialog_text))
                .setTitle(null);

        // Saving stays on this screen and runs the normal submit with validation.
        builder.setPositiveButton(
                R.string.button_save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        submit();
                    }
                }
        );

        // Discarding leaves the screen without sending the changes.
        builder.setNegativeButton(
                R.string.customer_data_save_dialog_button_dismiss, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getFragmentManager().popBackStack();
                    }
                }
        );

        builder.setNeutralButton("", null);

        builder.show();
        return true;
    }
}
