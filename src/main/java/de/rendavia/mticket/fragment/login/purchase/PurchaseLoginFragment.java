/*
 * Runs the login step before a purchase, offering anonymous buying only when the backend, the
 * server-time setting and the cart all allow it. A login, an anonymous choice or a TConnect
 * authorization each lead to one ConfirmationRequest for the cart, held in mPendingRequest. A new
 * request cancels the old one, and onStop cancels it too. On success, the response and the cart go
 * back as an Intent result and the fragment pops itself. Error statuses reach onResponse.
 */
package de.rendavia.mticket.fragment.login.purchase;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import de.rendavia.callback.Callbacks;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.ServerTime;
import de.rendavia.mticket.ErrorDialog;
import de.rendavia.mticket.fragment.login.BaseLoginFragment;
import de.rendavia.mticket.util.HttpErrorHandler;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.mticket.request.confirm.ConfirmationRequest;
import de.rendavia.mticket.request.AsyncHttpRequest;
import de.rendavia.mticket.model.cart.CartState;
import de.rendavia.mticket.model.cart.BuyResult;
import de.rendavia.mticket.session.SessionManager;
import de.rendavia.mticket.tracking.TrackerRegistry;
import de.tickeos.mobile.android.R;

/**
 * Login step shown before a purchase. Lets the user log in or buy anonymously
 * and delivers the confirmation response together with the cart as result.
 */
public class PurchaseLoginFragment
        extends BaseLoginFragment implements Callbacks.ResponseListener, Callbacks.AuthFailureListener {

    /**
     * Result extra key under which onSuccess stores the BuyResult of the confirmation request.
     */
    public static final String CART_PRICE_RESPONSE_EXTRA = PurchaseLoginFragment.class.getName() + ".CART_PRICE_RESPONSE";

    /**
     * The bundle argument which will contain the currently selected cart by the user.
     */
    private static final String CART_ARGUMENT = PurchaseLoginFragment.class.getName() + ".REQUEST_BODY";
    // result extra containing the cart
    public static final String REQUEST_BODY_EXTRA = PurchaseLoginFragment.class.getName() + ".REQUEST_BODY";

    /**
     * The single confirmation request in flight, or null; startRequest and onStop cancel it, and
     * resetTask clears it only when this is still the request it points to.
     */
    private AsyncHttpRequest<?> mPendingRequest;

    /**
     * Mode of the latest startRequest call: 3 after a login, 2 for an anonymous purchase, 4 after
     * a TConnect authorization.
     */
    private int mLoginMode;

    private CartState mCart;

    private HttpErrorHandler mErrorHandler;

    private boolean mAuthenticated;

    /**
     * Empty constructor the framework uses when it recreates the fragment; the cart then comes
     * from the saved arguments.
     */
    public PurchaseLoginFragment() {
    }

    /**
     * The cart goes into the arguments bundle rather than a field, so it is still there after
     * recreation; onCreate reads it back.
     */
    public PurchaseLoginFragment(final CartState cart) {
        this();
        // save arguments for fragment creation
        final Bundle bundle = initArguments();
        bundle.putParcelable(CART_ARGUMENT, cart);
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTConnectEnabled(true);
        final Bundle bundle = getArguments();
        // Requires arguments set by the cart constructor, since getArguments returns null for a
        // fragment created without them.
        mCart = bundle.getParcelable(CART_ARGUMENT);
        mErrorHandler = new HttpErrorHandler(getLifecycleActivity(), getEosFragmentManager(), getCartContextProvider());
    }

    @Nullable
    @Override
    public View onCreateView(
            final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        // Anonymous buying is offered only when all three hold: the backend has guest checkout,
        // the anonymous type is not "none", and the cart allows anonymous purchase.
        setBuyAnonEnabled(BackendManager.getActiveBackend().hasGuestCheckout()
                && !"none".equals(ServerTime.getAnonymousType(mActivity))
                && mCart.getCart().allowsAnonymousPurchase());
        final View rootView = super.onCreateView(inflater, container, savedInstanceState);

        // Replaces whatever the base layout put in the button container with the inline login
        // button, whose clicks go to this fragment.
        mButtonContainer.removeAllViews();
        final View inlineLogin = inflater.inflate(R.layout.tickeos_button_login_inline, mButtonContainer, true);
        mButtonLogin = inlineLogin.findViewById(R.id.btn_login);
        mButtonLogin.setClickable(true);
        mButtonLogin.setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        getNavigationController().setTitle(R.string.headline_login);
    }

    @Override
    public void onStop() {
        // Cancelling here means no result is delivered and no back stack is popped after the
        // fragment has stopped.
        if (mPendingRequest != null) {
            mPendingRequest.cancel();
        }
        super.onStop();
    }

    @Override
    protected void onLoginSuccessfull(boolean isNewAccount) {
        mAuthenticated = isNewAccount;
        startRequest(3);
    }

    private void startRequest(int mode) {
        // Views stay disabled until resetTask runs for the request that is still current.
        setViewEnabled(false);
        updateProgressBar(true, "");
        mLoginMode = mode;

        if (null != mPendingRequest) {
            mPendingRequest.cancel();
        }

        final ConfirmationRequest request =
                ConfirmationRequest.create(mActivity, mCart, mode);

        //noinspection unchecked
        mPendingRequest = new AsyncHttpRequest<BuyResult>(this, this) {
            @Override
            protected final void onSuccess(BuyResult confirmationResponse) {
                // The caller receives the confirmation response together with the cart it passed
                // in, and then the login step leaves the back stack.
                final Intent result = new Intent();
                result.putExtra(CART_PRICE_RESPONSE_EXTRA, confirmationResponse);
                result.putExtra(REQUEST_BODY_EXTRA, mCart);
                deliverResult(Activity.RESULT_OK, result);

                getEosFragmentManager().popBackStack();
            }

            @Override
            protected final void resetTask() {
                updateProgressBar(false, "");

                // A superseded, cancelled request also resets; the identity check keeps it from
                // clearing the newer request or re-enabling views while that one runs.
                if (mPendingRequest == this) {
                    mPendingRequest = null;
                    setViewEnabled(true);
                }

                super.resetTask();
            }
        }.execute(request);
    }

    @Override
    protected void doAnonymousPurchase() {
        // Session and cart are marked anonymous before startRequest, where
        // ConfirmationRequest.create reads the cart.
        SessionManager.setAnonymous(getLifecycleActivity());
        mCart.getCart().confirmAnonymous();
        startRequest(2);
    }

    // AuthFailureListener
    @Override
    public void onUserAuthentificationWrong() {
        // The wrong-credentials callback becomes a 401 status, so onWrongAuth handles it like an
        // HTTP authorization failure.
        HttpResponseStatus status = new HttpResponseStatus(401);

        onWrongAuth(status);
    }

    @Override
    protected void onTConnectAuthorizeSuccessful(String token) {
        startRequest(4);
    }

    @Override
    public boolean isAuthenticationRequired() {
        // No login is needed to open this screen, since the login happens here.
        return false;
    }

    @Override
    public final void onResponse(HttpResponseStatus status) {
        // A status the not-found handler accepts is left to it; any other status gets an error
        // dialog and a tracked error event with the resolved message.
        if (!mErrorHandler.handleNotFoundStatus(status)) {
            final AlertDialog dialog = ErrorDialog.buildErrorDialog(getLifecycleActivity(), status).create();
            dialog.show();
            TrackerRegistry.getTracker().trackErrorEvent(
                    "global", ErrorDialog
                    .resolveErrorMessage(getLifecycleActivity(), status, null).toString());
        }
    }

}
