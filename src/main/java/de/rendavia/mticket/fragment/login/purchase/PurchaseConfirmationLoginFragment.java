/*
 * Asks for the password again, with the user name fixed, to confirm a purchase, and then places
 * the order. The buy request body and, when needed, a parcelable cart context travel in the
 * fragment arguments, and onCreateView picks the confirm button's layout and label from the cart's
 * payment method and price. After a successful login, onLoginSuccessfull starts payment
 * initialisation, reports removed unpaid products, or fires the buy request, whose errors go to a
 * PurchaseErrorHandler that calls back here for cleanup, retry or cancel. A running request is
 * cancelled when state is saved and fired again after recreation.
 */
package de.rendavia.mticket.fragment.login.purchase;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import de.rendavia.request.async.Result2;
import de.rendavia.mticket.BaseCartFragment;
import de.rendavia.mticket.BaseFragment;
import de.rendavia.mticket.ErrorDialog;
import de.rendavia.mticket.FeatureAvailabilityChecker;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.buyticket.summary.SummaryFragment;
import de.rendavia.mticket.common.CurrencyFormat;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.fingerprint.FingerprintHelper;
import de.rendavia.mticket.fragment.PurchaseErrorHandler;
import de.rendavia.mticket.fragment.PurchaseErrorListener;
import de.rendavia.mticket.fragment.context.CartProvider;
import de.rendavia.mticket.fragment.context.ParcelableCartContext;
import de.rendavia.mticket.fragment.login.BaseLoginFragment;
import de.rendavia.mticket.library.TickeosLibraryFacade;
import de.rendavia.mticket.model.buy.BuyRequestBody;
import de.rendavia.mticket.model.buy.BuyResponse;
import de.rendavia.mticket.model.cart.BuyResult;
import de.rendavia.mticket.model.cart.Cart;
import de.rendavia.mticket.model.payment.PaymentMethod;
import de.rendavia.mticket.request.AsyncHttpRequest;
import de.rendavia.mticket.request.BaseHttpResponse;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.mticket.request.buy.PurchaseRequest;
import de.rendavia.mticket.session.SessionManager;
import de.rendavia.mticket.sharedprefs.MobileShopPrefKey;
import de.rendavia.mticket.sharedprefs.SharedPrefStore;
import de.rendavia.mticket.tracking.TrackerRegistry;
import de.rendavia.mticket.util.ResourceUtils;
import de.rendavia.mticket.util.TokenValidityChecker;
import de.rendavia.mticket.util.ViewUtils;
import de.rendavia.mticket.util.WindowFlags;
import de.tickeos.mobile.android.R;

import java.math.BigDecimal;

public class PurchaseConfirmationLoginFragment extends BaseLoginFragment implements DialogInterface.OnCancelListener, PurchaseErrorListener {


    /**
     * Keys are prefixed with the class name so they stay distinct from keys stored under other
     * names in the same arguments or state bundle.
     */
    private static final String REQUEST_KEY = PurchaseConfirmationLoginFragment.class.getName() + ".REQUEST";
    private static final String USERNAME_KEY = PurchaseConfirmationLoginFragment.class.getName() + ".USERNAME";
    private static final String PASSWORD_KEY = PurchaseConfirmationLoginFragment.class.getName() + ".PASSWORD";
    private static final String REMEMBER_LOGIN_KEY = PurchaseConfirmationLoginFragment.class.getName() + ".REMEMBER_LOGIN";
    private static final String PHASE_KEY = PurchaseConfirmationLoginFragment.class.getName() + ".PHASE";
    private static final String REQUEST_PENDING_KEY = PurchaseConfirmationLoginFragment.class.getName() + ".REQUEST_PENDING";
    private static final String DIALOG_STATE_KEY = PurchaseConfirmationLoginFragment.class.getName() + ".DIALOG_STATE";

    private BuyRequestBody request;
    private PurchaseErrorHandler confirmHandler;

    private boolean rememberLogin;
    /**
     * phase is 0 until the first onResume, which sets it to 2, as does cancelling a dialog; it is
     * saved and restored across recreation, and a restored value of 1 recreates the fingerprint
     * helper in onCreate.
     */
    private int phase = 0;


    private FingerprintHelper fingerprintHelper = null;
    /**
     * The running buy request, kept so onSaveInstanceState can cancel it and flag the purchase to
     * be repeated after recreation.
     */
    private AsyncHttpRequest<BuyResponse> pendingRequest;

    public PurchaseConfirmationLoginFragment() {

    }

    /**
     * Arguments are created if missing; the cart context is stored only when it is not persisted
     * and is a ParcelableCartContext, while the request body is always stored and read back in
     * onCreate.
     */
    public PurchaseConfirmationLoginFragment(final CartProvider cartContextProvider, BuyRequestBody request) {
        this();
        if (getArguments() == null) {
            this.setArguments(new Bundle());
        }

        if (!cartContextProvider.isPersisted() && cartContextProvider instanceof ParcelableCartContext) {
            final ParcelableCartContext parcelableCartContext = (ParcelableCartContext) cartContextProvider;
            getArguments().putParcelable(
                    BaseCartFragment.ARG_CART_CONTEXT, parcelableCartContext);
        }

        getArguments().putParcelable(REQUEST_KEY, request);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTrackLoginButton(getString(R.string.tickeos_tracking_purchase_confirmation_login_button_buy));

        setTrackForgotPasswordButton(getString(R.string.tickeos_tracking_purchase_confirmation_login_button_forgot_password));

        if (getArguments() != null) {
            // The request body comes from the arguments rather than from saved state, so it is
            // available again whenever the arguments are.
            if (getArguments().containsKey(REQUEST_KEY)) {
                this.request = (BuyRequestBody) getArguments()
                        .getParcelable(REQUEST_KEY);
                LogCat.v("PurchaseConfirmationLoginFragment", "onCreate getArguments().containsKey(ARG_REQUEST)");
            }
        }

        // Only phase is restored here; rememberLogin and the pending-request flag are read back in
        // onViewCreated.
        if (savedInstanceState != null) {
            this.phase = savedInstanceState.getInt(PHASE_KEY);
            if (this.phase == 1) {
                if (fingerprintHelper == null) {
                    getLifecycleActivity();

                    fingerprintHelper = new FingerprintHelper();
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setBuyAnonEnabled(false);

        View view = super.onCreateView(inflater, container, savedInstanceState);
        setAllowNameChange(false);
        hideRegisterButtons();

        // The button area is rebuilt by payment method, and with no payment method the base
        // layout's buttons stay as they are. The checks run in order: a Google Pay wallet id
        // leaves the buttons unchanged, then a PayPal type, then an additional step, then a priced
        // cart, and anything else gets a plain inline login button.
        PaymentMethod payment = getCartContextProvider().getCart().getPayment();
        BuyResult cartResult = getCartContextProvider().getCart().getCartPriceResponse();
        if (payment != null) {
            if (payment.getId().equalsIgnoreCase("logpay_wallet_google_pay")) {
                getContext();
            } else if (payment.getType().equalsIgnoreCase("paypal")) {
                FeatureAvailabilityChecker checker = new FeatureAvailabilityChecker(getContext());

                // The PayPal button replaces the default only when evaluate returns 0 for the
                // method's needed features, and any other result keeps the base button. Stored
                // PayPal gets the buy layout with the logo on the left; otherwise a German locale
                // gets the logo on the right and any other locale on the left.
                if (checker.evaluate(payment.getNeededFeatures()) == 0) {
                    mButtonContainer.removeAllViews();
                    if (payment.isStored()) {
                        this.mButtonLogin = inflater.inflate(R.layout.tickeos_button_buy_with_paypal_logo_left, mButtonContainer, false);
                    } else if (ResourceUtils.getLocaleString(this.getContext().getResources()).equals("de")) {
                        this.mButtonLogin = inflater.inflate(R.layout.tickeos_button_proceed_with_paypal_logo_right, mButtonContainer, false);
                    } else {
                        this.mButtonLogin = inflater.inflate(R.layout.tickeos_button_proceed_with_paypal_logo_left, mButtonContainer, false);
                    }
                    this.mButtonLogin.setId(BUTTON_ID_PAYPAL);

                    // Inflated with attachToRoot false, so it is added to the container by hand
                    // here.
                    mButtonContainer.addView(this.mButtonLogin);
                    this.mButtonLogin.setOnClickListener(this);
                }
            } else if (payment.hasAdditionalStep()) {
                mButtonContainer.removeAllViews();
                View layoutLogin = inflater
                        .inflate(R.layout.tickeos_button_login_inline, mButtonContainer, true);
                mButtonLogin = layoutLogin.findViewById(R.id.btn_login);
                mButtonLogin.setClickable(true);
                mButtonLogin.setOnClickListener(this);
                if (mButtonLogin instanceof Button) {
                    ((Button) mButtonLogin).setText(getString(R.string.login_btn_confirm));
                }
            } else if (cartResult != null && cartResult.getCart() != null) {
                Cart cart = cartResult.getCart();
                String formattedPrice;

                // A fee's total price, when present, is shown instead of the cart total; for
                // example, a fee total of 10.50 is shown even if the cart total is 10.00.
                if (payment.hasFee() && payment.getFee().hasTotalPrice()) {
                    formattedPrice = CurrencyFormat.formatCurrency(payment.getFee().getTotalPrice(), cart.getCurrency());
                } else {
                    formattedPrice = CurrencyFormat.formatCurrency(cart.getTotalPrice(), cart.getCurrency());
                }

                mButtonContainer.removeAllViews();
                View layoutLogin = inflater
                        .inflate(R.layout.tickeos_button_login_inline, mButtonContainer, true);
                mButtonLogin = layoutLogin.findViewById(R.id.btn_login);
                mButtonLogin.setClickable(true);
                mButtonLogin.setOnClickListener(this);

                if (mButtonLogin instanceof Button) {
                    // The zero test uses the cart total, not the fee price. A cart total of 0
                    // gives the validate label when the global cart holds only credits and the
                    // zero-price label otherwise, and any other total gives the buy-for label with
                    // formattedPrice filled into its placeholder.
                    if (cart.getTotalPrice().compareTo(BigDecimal.ZERO) == 0) {
                        if (getGlobalCartContext().hasOnlyCredits()) {
                            ((Button) mButtonLogin).setText(getString(R.string.login_btn_buy_validate));
                        } else {
                            ((Button) mButtonLogin).setText(getString(R.string.login_btn_buy_price_zero));
                        }
                    } else {
                        ((Button) mButtonLogin).setText(String.format(getString(R.string.login_btn_buy_for), formattedPrice));
                    }
                }
            } else {
                mButtonContainer.removeAllViews();
                View layoutLogin = inflater
                        .inflate(R.layout.tickeos_button_login_inline, mButtonContainer, true);
                mButtonLogin = layoutLogin.findViewById(R.id.btn_login);
                mButtonLogin.setClickable(true);
                mButtonLogin.setOnClickListener(this);
            }
        }

        // Created once per fragment instance and kept across view recreation; its dialog state
        // decides the focus step below.
        if (confirmHandler == null) {
            this.confirmHandler = new PurchaseErrorHandler(this.getLifecycleActivity(), this.getCartContextProvider(), this);
        }

        // The password field is focused only while phase is 0 and no error dialog is showing.
        if (!confirmHandler.isDialogShowing() && phase == 0) {
            ViewUtils.simulateTouch(this.mEditTextPassword);
        }
        // The IME action id IME_ACTION_ID_CUSTOM has to match the check in onEditorAction.
        this.mEditTextPassword.setImeActionLabel(this.getResources().getString(R.string.login_btn_buy_short), IME_ACTION_ID_CUSTOM);
        this.mEditTextPassword.setOnEditorActionListener(this);
        // The stay-logged-in checkbox is hidden and unchecked when the login checkbox preference
        // (default true) is off. Otherwise its checked state comes from the confirm-purchase
        // preference (default false), which saveCheckboxState writes.
        if (this.mCheckboxStayLoggedIn != null) {
            this.mCheckboxStayLoggedIn.setText(mActivity.getResources().getString(R.string.login_confirm_chk_stay));

            if (!SharedPrefStore.loadBoolean(mActivity, MobileShopPrefKey.CHECKBOX_LOGIN, true)) {
                mCheckboxStayLoggedIn.setChecked(false);
                mCheckboxStayLoggedIn.setVisibility(View.INVISIBLE);
            } else {
                boolean isChecked = SharedPrefStore.loadBoolean(mActivity, MobileShopPrefKey.CHECKBOX_CONFIRM_PURCHASE, false);
                mCheckboxStayLoggedIn.setChecked(isChecked);
                mCheckboxStayLoggedIn.setVisibility(View.VISIBLE);
            }
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A buy request that was running when state was saved was cancelled in
        // onSaveInstanceState, so the whole post-login step is repeated here with the saved
        // rememberLogin and the purchase continues after recreation.
        if (savedInstanceState != null && savedInstanceState.getBoolean(REQUEST_PENDING_KEY, false)) {

            rememberLogin = savedInstanceState.getBoolean(REMEMBER_LOGIN_KEY);
            onLoginSuccessfull(rememberLogin);
        }
    }


    @SuppressLint("MissingPermission")
    @Override
    public void onResume() {
        super.onResume();
        // Fingerprint confirmation is set up only while phase is 0 or 1, and only when the
        // permission is granted, the user preference (default true) is on, the backend supports
        // biometric confirmation and tokens are valid for two weeks. phase then becomes 2, so
        // later resumes skip this.
        if (phase == 0 || phase == 1) {
            boolean fingerPrintConfirmation = SharedPrefStore.loadBoolean(getContext(), MobileShopPrefKey.CHECKBOX_FINGERPRINT_CONFIRMATION, true);

            if (ContextCompat.checkSelfPermission(getLifecycleActivity(), Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED
                    && fingerPrintConfirmation
                    && BackendManager.getActiveBackend().hasBiometricConfirmation()
                    && TokenValidityChecker.hasTokensValidForTwoWeeks(getContext())) {
                getLifecycleActivity();

                fingerprintHelper = new FingerprintHelper();
            }
        }


        phase = 2;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For request codes 28 and 29 with a result of -1 (Activity.RESULT_OK), the buy data is
        // attached to the returned intent under EXTRA_EXTRAS before the base class handles the
        // result.
        if (requestCode == 28 || requestCode == 29) {
            if (resultCode == -1) {
                Bundle extras = new Bundle();

                putBuyData(this.request, extras);

                data.putExtra(BaseFragment.EXTRA_EXTRAS, extras);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean(REMEMBER_LOGIN_KEY, rememberLogin);
        outState.putInt(PHASE_KEY, phase);

        // The running request is cancelled and flagged, and onViewCreated repeats
        // onLoginSuccessfull when it sees the flag.
        if (this.pendingRequest != null && this.pendingRequest.isRunning()) {
            this.pendingRequest.cancel();
            outState.putBoolean(REQUEST_PENDING_KEY, true);
        }
    }


    @Override
    public void onDestroy() {
        if (fingerprintHelper != null) {

            fingerprintHelper = null;
        }

        super.onDestroy();
    }


    @Override
    public void onLoginSuccessfull(boolean rememberLogin) {
        this.rememberLogin = rememberLogin;
        // The confirmation is recorded before any branch; onResponseReceived and
        // onPurchaseCanceled reset it later.
        SessionManager.setPurchaseConfirmed(this.mActivity, rememberLogin);

        // There are three outcomes: payment initialisation when required, a blocking dialog when
        // unpaid products were removed from the request, or the buy request itself.
        if (this.isPaymentInitRequired(this.getCartContextProvider(), this.request)) {
            this.initPayment(this.getCartContextProvider(), this.request);
        } else {
            // Any positive count from removeUnpaidProducts stops the purchase. The summary screen,
            // if found by its tag while the cart still has products, is refreshed so it matches
            // the trimmed cart.
            if (this.request.removeUnpaidProducts() > 0) {
                if (getCartContextProvider().getCart().getCartPriceRequestBody().getCart().hasProducts()
                        && getEosFragmentManager().findFragmentByTag("SummaryFragment") != null) {

                    SummaryFragment summaryFragment = (SummaryFragment) getEosFragmentManager().findFragmentByTag("SummaryFragment");
                    summaryFragment.refreshCart();
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(R.string.dialog_buy_product_was_removed_title)
                        .setMessage(getContext().getResources().getString(R.string.dialog_buy_product_was_removed))
                        .setPositiveButton(R.string.dialog_set, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // User clicked OK button
                                dialog.dismiss();
                                getEosFragmentManager().popBackStack();
                            }
                        })
                        .setCancelable(false);
                builder.show();
            } else {

                // The screen stays on until resetTask or the error handler turns it off again.
                WindowFlags.keepScreenOn(this.getLifecycleActivity());
                updateProgressBar(true, getString(R.string.dialog_progress_wait_purchase));

                fireBuyRequest();
            }
        }
    }

    private void fireBuyRequest() {
        LogCat.i("PurchaseConfirmationLoginFragment", "fireOrRefireBuyRequest() ");
        // fireBuyRequest also serves retries, so the request is marked as started again on each
        // attempt.
        this.request.markBuyStarted();


        PurchaseRequest buyRequest = new PurchaseRequest(this.getLifecycleActivity(), this.request);
        AsyncHttpRequest<BuyResponse> httpRequest;

        // onSuccess hands the response to handleProductBuyInfo, resetTask undoes the progress and
        // keep-screen-on state, and onResponseReceived handles error responses.
        httpRequest = new AsyncHttpRequest<BuyResponse>(this) {
            @Override
            protected void onSuccess(BuyResponse buyResponse) {
                handleProductBuyInfo(PurchaseConfirmationLoginFragment.this.request, buyResponse);
            }

            @Override
            protected void resetTask() {
                LogCat.i("PurchaseConfirmationLoginFragment", "doCleanup()");
                PurchaseConfirmationLoginFragment.this.onPostLogin();
                PurchaseConfirmationLoginFragment.this.updateProgressBar(false, "");
                WindowFlags.allowScreenOff(PurchaseConfirmationLoginFragment.this.getLifecycleActivity());
            }

            @Override
            protected void onResponseReceived(Result2 r) {
                HttpResponseStatus errorStatus = r.getResponse().getStatus();
                // HTTP 401 means the confirmation credentials were rejected and gets its own
                // dialog and a tracked error; every other status goes to the error handler, which
                // reports back through the PurchaseErrorListener methods below.
                if (errorStatus.getStatusCode() == 401) {
                    final CharSequence errorTitle = PurchaseConfirmationLoginFragment.this.getLifecycleActivity().getText(R.string.error_wrong_confirm_auth_title);
                    final CharSequence errorMessage = PurchaseConfirmationLoginFragment.this.getLifecycleActivity().getText(R.string.error_wrong_confirm_auth);

                    ErrorDialog.createErrorBuilder(PurchaseConfirmationLoginFragment.this.getLifecycleActivity())
                            .setTitle(errorTitle)
                            .setMessage(errorMessage)
                            .show();
                    TrackerRegistry.getTracker().trackErrorEvent("global", errorMessage.toString());
                } else {

                    PurchaseConfirmationLoginFragment.this.confirmHandler.handleError(errorStatus, request);
                }
                // Whatever the status, the stored purchase confirmation is reset.
                SessionManager.resetPurchaseConfirmed(mActivity, true);
            }

            @Override
            protected void onRequestError(BaseHttpResponse result) {
            }

        };

        // Stored before execute so onSaveInstanceState can find and cancel it while it runs.
        pendingRequest = httpRequest;
        httpRequest.execute(buyRequest);
    }

    @Override
    protected void setupNavigation() {
        super.setupNavigation();
        getNavigationController().setTitle((CharSequence) mActivity.getResources().getString(R.string.headline_confirm));
    }

    @Override
    public boolean isAuthenticationRequired() {
        // Unlike the plain login screen, this screen needs an authenticated user.
        return true;
    }

    @Override
    protected void doAnonymousPurchase() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        // Only the custom IME action set on the password field triggers the button, and only while
        // the button is enabled; it is still reported as handled when the button is disabled.
        if (actionId == IME_ACTION_ID_CUSTOM) {
            if (this.mButtonLogin.isEnabled()) {
                onClick(this.mButtonLogin);
            }
            handled = true;
        }
        return handled;
    }

    @Override
    protected void saveCheckboxState(boolean isChecked) {
        // Checking stay-logged-in also turns off the fingerprint confirmation preference, so
        // onResume no longer sets up fingerprint confirmation; unchecking leaves that preference
        // as it is.
        SharedPrefStore.saveBoolean(getLifecycleActivity(), MobileShopPrefKey.CHECKBOX_CONFIRM_PURCHASE, isChecked);
        if (isChecked) {
            SharedPrefStore.saveBoolean(getLifecycleActivity(), MobileShopPrefKey.CHECKBOX_FINGERPRINT_CONFIRMATION, false);
        }
    }

    @Override
    public void onStartingErrorHandling() {
        // Does the same cleanup as the request's resetTask: ends the login state, hides progress
        // and lets the screen turn off again.
        onPostLogin();
        updateProgressBar(false, "");
        WindowFlags.allowScreenOff(this.getLifecycleActivity());
    }

    @Override
    public void onUnhandledError(HttpResponseStatus status) {
        // Statuses the handler does not deal with get the generic error dialog built from the
        // status, and the resolved message is tracked.
        onWrongAuth(status);
    }

    @Override
    protected void onWrongAuth(HttpResponseStatus status) {
        ErrorDialog.buildErrorDialog(this.getLifecycleActivity(), status).show();
        final CharSequence errorMessage = ErrorDialog.resolveErrorMessage(getLifecycleActivity(), status, null);
        TrackerRegistry.getTracker().trackErrorEvent("global", errorMessage.toString());
    }


    @Override
    public void onPrePurchaseRetry() {
        // Restores the in-progress state that onStartingErrorHandling cleared, before
        // onExecutePurchaseRetry sends the request again.
        WindowFlags.keepScreenOn(this.getLifecycleActivity());
        updateProgressBar(true, getString(R.string.dialog_progress_wait_purchase));
        onPreRequest();
    }

    @Override
    public void onExecutePurchaseRetry(CartProvider cartContextProvider, BuyRequestBody request) {
        // Resends this fragment's own request; the passed cart provider and request are not used.
        fireBuyRequest();
    }

    @Override
    public void onPurchaseCanceled() {
        // Resets the confirmation with false, unlike the true passed after an error response, then
        // notifies the library, drops the global cart and empties the back stack.
        SessionManager.resetPurchaseConfirmed(this.getLifecycleActivity(), false);
        TickeosLibraryFacade.notifyPurchaseInterrupted();
        clearGlobalCartContext();
        mActivity.getEosFragmentManager()
                .clearBackStack();

    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Setting phase to 2 stops onCreateView from refocusing the password field and onResume
        // from setting up fingerprint confirmation.
        this.phase = 2;
    }

}
