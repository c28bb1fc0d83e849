/*
 * Shows the input form of one payment method and submits what the user enters to add that method.
 * For a method already stored, it hides the inputs and offers set-default and delete actions in
 * the menu. Submitting either posts an HTML form through HtmlFormRequest, whose redirect leads on
 * to PaymentQueryRequest, or hands RedirectParameters to the base class. The outcome goes back to
 * the caller as an Intent whose action names what happened, and the add, remove and set-default
 * paths then pop the fragment. Entered values survive view and instance re-creation through
 * savedValues and the saved state bundle.
 */
package de.rendavia.mticket.buyticket.payment;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import de.rendavia.gson.JsonObject;
import de.rendavia.gson.reflect.TypeToken;
import de.rendavia.mticket.FileCallback;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.CurrencyFormat;
import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.common.UriHelper;
import de.rendavia.mticket.library.SdkAvailability;
import de.rendavia.mticket.library.TickeosLibraryFacade;
import de.rendavia.mticket.model.buy.BuyRequestBody;
import de.rendavia.mticket.model.cart.BuyResult;
import de.rendavia.mticket.model.error.ValidationError;
import de.rendavia.mticket.model.payment.PaymentMethod;
import de.rendavia.mticket.model.payment.PaymentMethodContainer;
import de.rendavia.mticket.model.payment.PaymentMethodsResponse;
import de.rendavia.mticket.model.payment.RedirectParameters;
import de.rendavia.mticket.model.payment.SelectedMethodHolder;
import de.rendavia.mticket.model.payment.SelectedMethodStore;
import de.rendavia.mticket.model.product.LayoutForm;
import de.rendavia.mticket.request.BasicAuthPostHttpRequest;
import de.rendavia.mticket.tracking.TrackerRegistry;
import de.rendavia.mticket.util.ViewUtils;
import de.rendavia.mticket.util.WindowFlags;
import de.rendavia.mticket.view.FieldIdentifier;
import de.rendavia.mticket.view.LayoutBlockView;
import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.SimpleFieldHandler;
import de.tickeos.mobile.android.R;

import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

public class PaymentParameterFragment extends BasePaymentFragment implements View.OnClickListener, FileCallback {

    /**
     * Argument keys; the payment and flags travel in the arguments bundle, so a re-created
     * fragment gets them back in onCreate.
     */
    public static final String EXTRA_PAYMENT = PaymentParameterFragment.class.getName() + ".PAYMENT";
    public static final String EXTRA_IN_BUY = PaymentParameterFragment.class.getName() + ".IN_BUY";
    public static final String EXTRA_REQUEST = PaymentParameterFragment.class.getName() + ".REQUEST";
    /**
     * Saved-state key for the entered form values.
     */
    private static final String EXTRA_VALUES = PaymentParameterFragment.class.getName() + ".VALUES";

    /**
     * Field selected first; it shares the "payment_method" name with the JSON key under which form
     * values are written and read.
     */
    private static final FieldIdentifier paymentMethodKey = new FieldIdentifier(null, "payment_method", "Pan");

    /**
     * Null until onCreateView builds it; PaymentQueryRequest also shows server errors through it.
     */
    SimpleFieldHandler fieldHandler;
    PaymentMethod payment;
    /**
     * Errors shown on the fields when the view is built, if set.
     */
    private ArrayList<ValidationError> pendingPayments;
    /**
     * True when opened from the buy flow; it changes the action button text and what
     * PaymentQueryRequest does after a response.
     */
    boolean inBuyFlow;
    /**
     * May be null; only used in the buy flow when the server answers with a browser step.
     */
    BuyRequestBody browserData;
    private View rootView;
    /**
     * Values kept between onDestroyView or state restore and the next onCreateView, which refills
     * the fields once and clears it.
     */
    private HashMap<String, String> savedValues;

    /**
     * Used when the framework re-creates the fragment; all state then comes from the arguments and
     * saved state.
     */
    public PaymentParameterFragment() {
        super();
    }

    public PaymentParameterFragment(PaymentMethod payment, boolean showConfirmation) {
        this(payment, showConfirmation, false, null);
    }

    public PaymentParameterFragment(PaymentMethod payment, BuyRequestBody browserData) {
        this(payment, false, true, browserData);
    }

    /**
     * All public constructors end here. Payment must not be null, but browserData may be, and only
     * the buy-flow constructor sets requestedFromBuy.
     */
    private PaymentParameterFragment(PaymentMethod payment, boolean showConfirmation, boolean requestedFromBuy, BuyRequestBody browserData) {
        super(showConfirmation);
        Objects.requireNonNull(payment, "payment == null");
        initArguments().putParcelable(EXTRA_PAYMENT, payment);
        initArguments().putBoolean(EXTRA_IN_BUY, requestedFromBuy);
        initArguments().putParcelable(EXTRA_REQUEST, browserData);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        payment = getArguments().getParcelable(EXTRA_PAYMENT);
        inBuyFlow = getArguments().getBoolean(EXTRA_IN_BUY);
        browserData = getArguments().getParcelable(EXTRA_REQUEST);

        // Only a restored instance has values to refill.
        if (savedInstanceState != null) {
            savedValues = (HashMap<String, String>) savedInstanceState.getSerializable(EXTRA_VALUES);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Enables the set-default and delete items handled below.
        setHasOptionsMenu(true);

        rootView = inflater.inflate(R.layout.fragment_paymentparameter, container, false);
        mProgressbarHorizontal = (RelativeLayout) rootView.findViewById(R.id.progressbar_horizontal);
        mProgressbarText = (TextView) rootView.findViewById(R.id.progressbar_text);
        refreshHeader();

        ArrayList<LayoutBlockView> blocks = new ArrayList<LayoutBlockView>();
        // This local shadows the rootView field, hence the qualified access; it is the container
        // the blocks go into.
        ViewGroup rootView = (ViewGroup) PaymentParameterFragment.this.rootView.findViewById(R.id.tickeos_payment_parameter_inflation_area);
        for (LayoutForm form : payment.getLayoutBlocks()) {
            LayoutBlockView formView = new LayoutBlockView(getLifecycleActivity(), form, this, false);
            // For a stored method every field that has a view is hidden, so no inputs are shown.
            if (payment.isStored()) {
                for (LayoutFieldView field : formView.getFields()) {
                    if (field.hasView()) {
                        field.setVisibility(View.GONE);
                    }
                }
            }
            blocks.add(formView);
            rootView.addView(formView);
        }
        fieldHandler = new SimpleFieldHandler(getLifecycleActivity(), blocks);
        fieldHandler.preselectField(paymentMethodKey);

        SdkAvailability.isClassAvailable("io.card.payment.CardIOActivity");
        if (savedValues != null) {
            // The saved map is nested under "payment_method" to match the shape writeFields
            // produces, e.g. {k: v} becomes {"payment_method": {k: v}}.
            JsonObject root = GsonHolder.getGson().toJsonTree(savedValues).getAsJsonObject();
            JsonObject json = new JsonObject();
            json.add("payment_method", root);
            fieldHandler.fillFields(json);
            // Cleared so the values are applied only once.
            savedValues = null;
        }

        if (pendingPayments != null && fieldHandler != null) {
            fieldHandler.showErrors(pendingPayments);
        }
        return this.rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Results that onActivityResult deferred while not resumed are handled now.
        replayDeferredActivityResults();
        TrackerRegistry.getTracker().trackPageEvent((Activity) getContext(), getString(R.string.tickeos_tracking_view_payment_parameter));
    }

    @Override
    public void onAttach(Context context) {
        // Listener registration brackets the attached lifetime: it is added before super.onAttach
        // and removed after super.onDetach.
        TickeosLibraryFacade.addResourceListener(this);
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        TickeosLibraryFacade.removeResourceListener(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Values are collected with permissive set, as in onDestroyView; the submit path passes
        // false.
        outState.putSerializable(EXTRA_VALUES, collectFormValues(true));
    }

    @Override
    public void onDestroyView() {
        // Values are kept for the next onCreateView. A cancelled result with action payment.none
        // and no list is then delivered each time the view goes away.
        savedValues = collectFormValues(true);
        deliverPaymentResult(Activity.RESULT_CANCELED, "de.tickeos.mobile.android.payment.none", null);
        // Cleared so onFinished skips refreshHeader while no view exists.
        rootView = null;
        ViewUtils.hideSoftKeyboard(getLifecycleActivity());
        super.onDestroyView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // While not resumed, the result is queued for onResume; only a cancelled scan with no data
        // (request 31) is tracked at once.
        if (!isResumed()) {
            deferActivityResult(requestCode, resultCode, data);

            // Do quick reaction here in order to prevent user from waiting until onResume.
            if (31 == requestCode &&
                    Activity.RESULT_CANCELED == resultCode &&
                    data == null) {
                TrackerRegistry.getTracker().trackButtonEvent(getString(R.string.tickeos_tracking_payment_parameter_button_scan_cancel));
            }
            return;
        }

        switch (requestCode) {
            case 31:
                TrackerRegistry.getTracker().trackButtonEvent(getString(R.string.tickeos_tracking_payment_parameter_button_scan_success));
                break;

            // Consumed here without reaching the base class.
            case 33:
                // handled internally
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (32 == requestCode && permissions.length > 0 && Manifest.permission.CAMERA.equals(permissions[0])) {
            if (PackageManager.PERMISSION_GRANTED != grantResults[0]) {
                // The user denied the requested permission
                getLifecycleActivity();
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.paymentparameter, menu);
        super.onCreateOptionsMenu(menu, menuInflater);
    }


    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Set default shows only when the backend allows it and the method is settable, stored and
        // not already the customer default.
        MenuItem setDefault = menu.findItem(R.id.action_set_default);
        if (setDefault != null) {
            if (BackendManager.getActiveBackend().hasDefaultPaymentSettable() && payment.isDefaultSettable() && payment.isStored() && !payment.isCustomerDefault()) {
                setDefault.setVisible(true);
            } else {
                setDefault.setVisible(false);
            }
        }
        MenuItem delete = menu.findItem(R.id.action_delete);
        if (delete != null) {
            if (payment.isStored() && payment.isDeletable()) {
                delete.setVisible(true);
            } else {
                delete.setVisible(false);
            }
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int i = item.getItemId();
        // Both actions keep the screen on and show progress before calling the base class.
        if (i == R.id.action_set_default) {
            WindowFlags.keepScreenOn(getLifecycleActivity());
            updateProgressBar(true, getString(R.string.dialog_progress_wait_payment_setdefault));
            setDefaultPaymentMethod(payment);
            return true;
        } else if (i == R.id.action_delete) {
            WindowFlags.keepScreenOn(getLifecycleActivity());
            updateProgressBar(true, getString(R.string.dialog_progress_wait_payment_remove));
            removePaymentMethod(payment);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onFinished(boolean changed) {
        super.onFinished(changed);
        if (rootView != null) {
            refreshHeader();
        }
    }

    /**
     * Stored methods get no action button. Otherwise the button reads Save, or in the buy flow Buy
     * with a price, and its click validates and submits the form.
     */
    @Override
    protected void setupNavigation() {
        getNavigationController().setTitle(getLifecycleActivity().getString(R.string.headline_payment_parameter));
        if (!payment.isStored()) {
            getNavigationController().resetButtons();
            // Busy is set true here; the click sets it false once validation passes, and
            // onPaymentRequestCancelled sets it true again.
            getNavigationController().setBusy(true);
            String defaultActionTitle = getString(R.string.button_save);

            if (inBuyFlow) {
                BuyResult cartPriceResponse = getCartContextProvider().getCartContext().getCartPriceResponse();
                // This local is the cart's chosen payment, shadowing the field, and its fee
                // decides the price shown.
                PaymentMethod payment = getCartContextProvider().getCartContext().getPayment();

                String totalPrice = CurrencyFormat.formatCurrency(cartPriceResponse.getCart().getTotalPrice(), cartPriceResponse.getCart().getCurrency());
                // A fee total replaces the cart total: a cart of 10.00 with a fee total of 10.50
                // shows 10.50 on the button.
                if (payment.hasFee() && payment.getFee().hasTotalPrice()) {
                    totalPrice = CurrencyFormat.formatCurrency(payment.getFee().getTotalPrice(), cartPriceResponse.getCart().getCurrency());
                }
                defaultActionTitle = String.format(getString(R.string.button_buy), totalPrice);
            }

            getNavigationController().setActionButton(defaultActionTitle, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    View focused = getLifecycleActivity().getCurrentFocus();
                    if (focused != null) {
                        focused.clearFocus();
                    }
                    if (fieldHandler == null) {
                        LogCat.e("PaymentParameterFragment", "addPayment: fieldHandler is null");
                        return;
                    }

                    // validate returns true on error; the user stays on the form with the busy
                    // state unchanged.
                    boolean error = fieldHandler.validate(true);
                    if (error) {
                        // error occured
                        return;
                    }
                    getNavigationController().setBusy(false);
                    // Non-permissive collection for the actual submit.
                    HashMap<String, String> values = collectFormValues(false);

                    // A method with a form is posted to the form's action URL and answered through
                    // HtmlFormRequest.
                    if (payment.hasForm()) {
                        String encodeType = payment.getForm().getEncoding();
                        String queryString = "";

                        WindowFlags.keepScreenOn(getLifecycleActivity());
                        updateProgressBar(true, getString(R.string.dialog_progress_wait_payment_add));
                        URL url = null;
                        try {
                            url = new URL(payment.getForm().getAction());
                        } catch (MalformedURLException e) {
                            LogCat.e("PaymentParameterFragment", "executeHtmlFormRequest: " + e.getMessage());
                        }

                        // Only URL-encoded forms get a body; any other encoding is logged and
                        // posted with an empty string under its own type.
                        if ("application/x-www-form-urlencoded".equals(encodeType)) {
                            queryString = UriHelper.toQueryString(values);
                        } else {
                            LogCat.w("PaymentParameterFragment", "executeHtmlFormRequest: Unknown encoding " + encodeType);
                        }

                        BasicAuthPostHttpRequest<String> request = new BasicAuthPostHttpRequest<String>(getContext(), url, queryString, encodeType);
                        HtmlFormRequest task = new HtmlFormRequest(PaymentParameterFragment.this);
                        task.execute(request);
                    } else {
                        // no html form -> normal
                        RedirectParameters redirectParameters = new RedirectParameters(payment.getId(), values);
                        WindowFlags.keepScreenOn(getLifecycleActivity());
                        updateProgressBar(true, getString(R.string.dialog_progress_wait_payment_add));
                        // Without a form, the values go to the base class keyed by payment id; the
                        // qualified super reaches the base method from inside the anonymous
                        // listener.
                        PaymentParameterFragment.super.submitPaymentBody(redirectParameters);
                    }
                }
            });
        } else {
            getNavigationController().hideActions();
        }
    }

    /**
     * Every header view is null-checked, but rootView itself must be set. The logo is shown
     * without its check mark and the hint is hidden.
     */
    private void refreshHeader() {
        PaymentLogoView logo = (PaymentLogoView) rootView.findViewById(R.id.tickeos_payment_headline_logo);
        TextView title = (TextView) rootView.findViewById(R.id.tickeos_payment_headline_name);
        TextView message = (TextView) rootView.findViewById(R.id.tickeos_payment_headline_hint);
        if (payment != null) {
            if (logo != null) {
                logo.setLogoDrawable(loadPaymentLogo(payment));
                logo.hideChecked();
            }
            if (title != null) {
                title.setText(payment.getName());
            }
            if (message != null) {
                message.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reads the "payment_method" object the field handler wrote and turns it into a string map;
     * with no handler or no such object the map is empty, never null.
     */
    private HashMap<String, String> collectFormValues(boolean permissive) {
        JsonObject body = collectFormJson(permissive);
        HashMap<String, String> values;
        if (body.has("payment_method")) {
            Type mapType = new TypeToken<HashMap<String, String>>() {
            }.getType();
            values = GsonHolder.getGson().fromJson(body.get("payment_method"), mapType);
        } else {
            values = new HashMap<>();
        }
        return values;
    }

    private JsonObject collectFormJson(boolean permissive) {
        JsonObject json = new JsonObject();
        if (fieldHandler != null) {
            fieldHandler.writeFields(json, permissive, false);
        }
        return json;
    }

    @Override
    public void onClick(View v) {
        if (R.id.tickeos_scan_credit_card == v.getId()) {
            TrackerRegistry.getTracker().trackButtonEvent(getString(R.string.tickeos_tracking_payment_parameter_button_scan));
        }
    }

    /**
     * A null list gives false. Server errors go onto the fields and give false; if the base class
     * accepts the list, an OK added result carrying it is delivered and the fragment is popped.
     */
    @Override
    public final boolean handlePaymentList(RedirectParameters request, PaymentMethodsResponse paymentList) {
        if (paymentList != null) {
            if (paymentList.hasErrors()) {
                fieldHandler.showErrors(paymentList.getErrors());
                return false;
            }
            if (super.handlePaymentList(request, paymentList)) {
                deliverPaymentResult(Activity.RESULT_OK, "de.tickeos.mobile.android.payment.added", paymentList);
                getEosFragmentManager().popFragment();
                return true;
            }
        }
        return false;
    }

    @Override
    public final void showRemovedDialog(SelectedMethodHolder removed) {
        // Result delivery and pop follow the base dialog; set default below uses the same order.
        super.showRemovedDialog(removed);
        deliverPaymentResult(Activity.RESULT_OK, "de.tickeos.mobile.android.payment.removed", removed);
        getEosFragmentManager().popFragment();
    }

    @Override
    public boolean isAuthenticationRequired() {
        return true;
    }

    /**
     * Undoes the submit setup by hiding progress, allowing the screen to turn off and restoring
     * the busy state setupNavigation starts with. Both request tasks call it from resetTask.
     */
    @Override
    protected final void onPaymentRequestCancelled() {
        updateProgressBar(false, "");
        WindowFlags.allowScreenOff(getLifecycleActivity());
        getNavigationController().setBusy(true);
    }

    @Override
    public final void showSetDefaultDialog(SelectedMethodStore selected) {
        super.showSetDefaultDialog(selected);
        deliverPaymentResult(Activity.RESULT_OK, "de.tickeos.mobile.android.payment.setdefault", selected);
        getEosFragmentManager().popFragment();
    }

    /**
     * The list goes in as the "payment.list" extra only when non-null; the action string tells the
     * caller which case happened.
     */
    final void deliverPaymentResult(int resultCode, String action, PaymentMethodContainer paymentList) {
        Intent data = new Intent();
        data.setAction(action);
        if (paymentList != null) {
            data.putExtra("payment.list", paymentList);
        }
        deliverResult(resultCode, data);
    }
}
