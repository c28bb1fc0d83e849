/*
 * Abstract fragment base that drives a ticket purchase from the current cart to a finished order.
 * executeBuyRequest first checks sign-in, payment set-up and unpaid products, then
 * fireOrRefireBuyRequest sends a signed purchase request in the background. handleProductBuyInfo
 * routes the server's answer to an app hand-off, a browser redirect, a payment form, an error
 * screen or the completion steps. Sub-screens that need user input receive the request body in an
 * EXTRA_EXTRAS bundle and report back through onActivityResult, and retryBuyRequest then resends
 * that body. A request still running when state is saved is cancelled, stored under
 * KEY_BUY_REQUEST_BODY and started again in onViewCreated.
 */
package de.rendavia.mticket;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import de.rendavia.callback.Callbacks;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.buyticket.payment.PaymentActions;
import de.rendavia.mticket.buyticket.payment.PaymentExtrasBuilder;
import de.rendavia.mticket.buyticket.payment.PaymentParameterFragment;
import de.rendavia.mticket.buyticket.payment.QuickCheckoutPreferences;
import de.rendavia.mticket.buyticket.product.ProductFragment;
import de.rendavia.mticket.buyticket.productlist.ProductListFragment;
import de.rendavia.mticket.buyticket.store.InsertCreditsTask;
import de.rendavia.mticket.buyticket.store.ReplaceCreditsTask;
import de.rendavia.mticket.buyticket.summary.SummaryFragment;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.common.ServerTime;
import de.rendavia.mticket.customtabs.CustomTabsAccessor;
import de.rendavia.mticket.fragment.PurchaseErrorHandler;
import de.rendavia.mticket.fragment.PurchaseErrorListener;
import de.rendavia.mticket.fragment.context.CartContext;
import de.rendavia.mticket.fragment.context.CartContextStorage;
import de.rendavia.mticket.fragment.context.CartProvider;
import de.rendavia.mticket.fragment.customerdata.CustomerDataFragment;
import de.rendavia.mticket.fragment.login.purchase.PurchaseConfirmationLoginFragment;
import de.rendavia.mticket.fragment.ticketlist.TicketListTabId;
import de.rendavia.mticket.fragment.web.interaction.BrowserInteractionFragment;
import de.rendavia.mticket.risk.RiskManager;
import de.rendavia.mticket.library.TickeosLibraryFacade;
import de.rendavia.mticket.model.PaymentRedirect;
import de.rendavia.mticket.model.buy.BuyRequestBody;
import de.rendavia.mticket.model.buy.BuyResponse;
import de.rendavia.mticket.model.cart.BuyResult;
import de.rendavia.mticket.model.cart.CartProduct;
import de.rendavia.mticket.model.cart.CartState;
import de.rendavia.mticket.model.customer.AuthenticatedLayout;
import de.rendavia.mticket.model.item.NamedItem;
import de.rendavia.mticket.model.error.ValidationError;
import de.rendavia.mticket.model.initparams.BaseInitParameters;
import de.rendavia.mticket.model.location.Location2;
import de.rendavia.mticket.model.payment.PaymentMethod;
import de.rendavia.mticket.model.product.FormField;
import de.rendavia.mticket.model.product.LayoutForm;
import de.rendavia.mticket.request.AsyncHttpRequest;
import de.rendavia.mticket.request.BaseHttpResponse;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.mticket.request.SignedPostRequest;
import de.rendavia.mticket.request.buy.PurchaseRequest;
import de.rendavia.mticket.session.MobileShopAuthType;
import de.rendavia.mticket.session.SessionManager;
import de.rendavia.mticket.sharedprefs.MobileShopPrefKey;
import de.rendavia.mticket.sharedprefs.SharedPrefStore;
import de.rendavia.mticket.tracking.TrackerRegistry;
import de.rendavia.mticket.tracking.TrackingCart;
import de.rendavia.mticket.util.TokenValidityChecker;
import de.rendavia.mticket.util.WindowFlags;
import de.rendavia.request.async.Result2;
import de.tickeos.mobile.android.R;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses can react to a request's start and end through onPreRequest and onPostRequest. The
 * PurchaseErrorListener methods at the end are the callbacks that PurchaseErrorHandler uses to
 * report back during error handling and retries.
 */
public abstract class BaseCartFragment
    extends BaseFragment
    implements PurchaseErrorListener
{

    private static final String TAG = "BaseCartFragment";

    /**
     * Both keys are written only by onSaveInstanceState, and only while a purchase request is
     * running. onViewCreated needs both before it resends anything.
     */
    private static final String KEY_REQUEST_PENDING = BaseCartFragment.class.getName() + ".REQUEST_PENDING";
    private static final String KEY_BUY_REQUEST_BODY = BaseCartFragment.class.getName() + ".BUY_REQUEST_BODY";
    private static final String ARG_PAGE = ProductListFragment.class.getName() + ".PAGE";

    /**
     * Request codes are consecutive from this base, so the others run from 25 to 30 (for example
     * REQUEST_FIRST_SUB = 24 + 6 = 30). They are used as target-fragment or activity result codes
     * and are matched in onActivityResult.
     */
    private static final int REQUEST_BROWSER_BUY = 24;
    private static final int REQUEST_BUY_CUSTOMER_DATA_MISSING = REQUEST_BROWSER_BUY + 1;
    private static final int REQUEST_PAYMENT_PARAMETER = REQUEST_BROWSER_BUY + 2;
    protected static final int REQUEST_BUY_BY_DONE_URL = REQUEST_BROWSER_BUY + 3;
    protected static final int REQUEST_MOBILEPAY_PAYMENT = REQUEST_BROWSER_BUY + 4;
    public static final int REQUEST_GOOGLE_PAY = REQUEST_BROWSER_BUY + 5;
    public static final int REQUEST_FIRST_SUB = REQUEST_BROWSER_BUY + 6;

    /**
     * When a fragment's arguments hold this key, getCartContextProvider returns the parcelled
     * provider instead of the shared CartContextStorage.
     */
    protected static final String ARG_CART_CONTEXT = BaseCartFragment.class.getName() + ".CART_CONTEXT";
    /**
     * Key inside the EXTRA_EXTRAS bundle handed to sub-screens. retryBuyRequest reads the
     * BuyRequestBody back from it when the screen returns.
     */
    private static final String EXTRA_BUY_BODY = BaseCartFragment.class.getName() + ".BUY_BODY";

    private static final String EXTRA_BUY_CONTEXT = BaseCartFragment.class.getName() + ".BUY_CONTEXT";

    /**
     * Set to true when a browser payment with a done URL has been started.
     */
    public boolean mSaveTempCartPriceResponse;

    /**
     * Kept so that starting a new database task cancels the previous one of the same kind first.
     */
    private AsyncTask<?, ?, ?> mReplaceCreditsDbTask;
    private AsyncTask<?, ?, ?> mInsertLocationDbTask;

    /**
     * The last body passed to fireOrRefireBuyRequest. onSaveInstanceState stores it when a request
     * is interrupted.
     */
    private BuyRequestBody mBuyRequestBody;

    /**
     * Created on the first send and reused afterwards, so it stays bound to the cart provider from
     * that first call.
     */
    private PurchaseErrorHandler mErrorHandler;

    /**
     * The in-flight purchase request. onSaveInstanceState checks whether it is running to decide
     * whether anything must be restored.
     */
    private AsyncHttpRequest<BuyResponse> mRequestHandler;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        LogCat.v(TAG, "onCreate() this=" + this);
        // Needed so that onPrepareOptionsMenu runs and can show or hide the cart action.
        setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // A pending request is resumed only when the running flag and the body were both saved. It
        // goes through executeBuyRequest again, so the login, payment-init and unpaid-product
        // checks run again.
        if (savedInstanceState != null && savedInstanceState.getBoolean(KEY_REQUEST_PENDING, false)
            && savedInstanceState.containsKey(KEY_BUY_REQUEST_BODY))
        {
            BuyRequestBody buyRequestBody = savedInstanceState.getParcelable(KEY_BUY_REQUEST_BODY);
            // The provider is looked up again here, because the one used before recreation is not
            // kept.
            executeBuyRequest(getCartContextProvider(), buyRequestBody);
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // if the cart is not empty show the menu item
        if (getGlobalCartContext().getCartPriceRequestBody() != null)
        {
            // Forces onPrepareOptionsMenu to run again so the cart item's visibility and count
            // match the cart.
            getLifecycleActivity().invalidateOptionsMenu();
        }
    }

    @Override
    public void onPause()
    {
        // save the cart on any pause (this often happens for sub-fragments
        // and this should ensure that the cart is saved in many cases)
        CartContextStorage.getInstance(getContext()).saveCart();
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        // Only a running request is cancelled and recorded. If it has already finished, nothing is
        // written and the recreated fragment does not resend it.
        if (mRequestHandler != null && mRequestHandler.isRunning())
        {
            mRequestHandler.cancel();
            bundle.putBoolean(KEY_REQUEST_PENDING, true);
            bundle.putParcelable(KEY_BUY_REQUEST_BODY, mBuyRequestBody);
        }
        super.onSaveInstanceState(bundle);
    }

    /**
     * Hook run before each send, both in fireOrRefireBuyRequest and in onPrePurchaseRetry.
     */
    protected void onPreRequest()
    {
        // to be overridden
    }

    /**
     * Hook run from the request's resetTask once the request has ended.
     */
    protected void onPostRequest()
    {
        // to be overridden
    }

    @Override
    @SuppressLint("ResourceType")
    public void onPrepareOptionsMenu(Menu menu)
    {
        // findItem returns null when the menu has no cart action, and then the menu is left as it
        // is.
        final MenuItem cartItem = menu.findItem(R.id.action_cart);

        if (cartItem != null)
        {
            CartState cartPriceRequestBody = getGlobalCartContext().getCartPriceRequestBody();

            // The cart shows only when the backend supports several cart products, the user is
            // signed in, and the cart has products or credits. Example: zero products but some
            // credits makes the item visible without setting a count.
            if (BackendManager.getActiveBackend().hasMultipleCartProducts()
                && SessionManager.isAuthenticated(getLifecycleActivity())
                && (cartPriceRequestBody != null && ((!cartPriceRequestBody.getCart().getProducts().isEmpty())
                || cartPriceRequestBody.getCart().hasCredits())))
            {
                View actionView = cartItem.getActionView();
                final TextView countView = actionView.findViewById(R.id.tickeos_menu_item_cart_quantity);

                // The count and its spoken description are set only for a non-empty product list.
                // A credits-only cart leaves the text view unchanged.
                if (countView != null && !cartPriceRequestBody.getCart().getProducts().isEmpty())
                {
                    countView.setText(String.valueOf(cartPriceRequestBody.getCart().getProducts().size()));
                    actionView.setContentDescription(getContext().getResources()
                        .getQuantityString(R.plurals.tickeos_talkback_cart_menu,
                            cartPriceRequestBody.getCart().getProducts().size(),
                            cartPriceRequestBody.getCart().getProducts().size()));
                }
                // The action view has its own layout, so its clicks are forwarded by hand to
                // onOptionsItemSelected.
                actionView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public final void onClick(View view)
                    {
                        onOptionsItemSelected(cartItem);
                    }

                });
                cartItem.setVisible(true);
            }
            else
            {
                cartItem.setVisible(false);
            }
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        if (item.getItemId() == R.id.action_cart)
        {
            // Consumes the event so the superclass does not handle the cart item too.
            showSummaryFragment();

            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Each request code maps to one return path from a sub-screen. Only RESULT_OK on the
        // buy-related codes resumes the purchase.
        if (requestCode == REQUEST_BROWSER_BUY)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                // resuming a buy attempt requested of type "browser"
                retryBuyRequest((Bundle) data.getParcelableExtra(EXTRA_EXTRAS));
            }
        }
        else if (requestCode == REQUEST_BUY_BY_DONE_URL)
        {
            // The done URI is removed before the result code is checked, so it is removed for
            // every result on this code, not only RESULT_OK. Here data is used without a null
            // check.
            mActivity.removeDoneUri(data);
            if (resultCode == Activity.RESULT_OK)
            {
                Bundle extras = data.getParcelableExtra(EXTRA_EXTRAS);
                // The extras bundle that the activity stores under its data key takes priority.
                // The bundle under EXTRA_EXTRAS is used only when that one is absent.
                Bundle browserExtras = data
                    .getBundleExtra(TickeosActivity.dataExtraKey);
                retryBuyRequest(browserExtras != null ? browserExtras : extras);
            }
        }
        else if (requestCode == REQUEST_BUY_CUSTOMER_DATA_MISSING || requestCode == REQUEST_PAYMENT_PARAMETER)
        {
            // The customer-data screen and the payment-parameter screen both return the same
            // EXTRA_EXTRAS bundle shape, so they share one retry path.
            if (resultCode == Activity.RESULT_OK)
            {
                // We already have authentication data, we can now finally
                // execute the buy request
                retryBuyRequest((Bundle) data.getParcelableExtra(EXTRA_EXTRAS));
            }
        }
        else if (requestCode == REQUEST_MOBILEPAY_PAYMENT)
        {
            // nothing to do for MobilePay results here
        }
        else if (requestCode == REQUEST_GOOGLE_PAY)
        {
            getContext();
        }
        else
        {
            // Codes not handled here go to the superclass.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Rebuilds the stored request for another attempt. It reads the body from EXTRA_BUY_BODY,
     * collects extra payment arguments for the cart's currently selected payment, and merges them
     * into the body. The result then goes through executeBuyRequest, so every precondition is
     * checked again. extras must contain EXTRA_BUY_BODY.
     */
    private void retryBuyRequest(Bundle extras)
    {
        BuyRequestBody buyRequest = extras.getParcelable(EXTRA_BUY_BODY);
        HashMap<String, String> extraPaymentArgs = new HashMap<>(3);
        PaymentExtrasBuilder.addPaymentExtras(mActivity, getCartContextProvider().getCart().getPayment(), extraPaymentArgs);
        buyRequest.addPaymentMethods(extraPaymentArgs);
        executeBuyRequest(getCartContextProvider(), buyRequest);
    }

    /**
     * The getters in this group return null when there is no provider. The setters call the
     * provider without that check.
     */
    protected CartState getCartPriceRequestBody()
    {
        if (getCartContextProvider() == null)
        {
            return null;
        }
        return getCartContextProvider().getCart().getCartPriceRequestBody();

    }

    private void setCartPriceRequestBody(CartState cartPriceRequestBody)
    {
        getCartContextProvider().getCart()
            .setCartPriceRequestBody(cartPriceRequestBody);
    }

    private BuyResult getCartPriceResponse()
    {
        if (getCartContextProvider() == null)
        {
            return null;
        }
        return getCartContextProvider().getCart()
            .getCartPriceResponse();
    }

    /**
     * The context is passed along with the response, unlike the other setters.
     */
    private void setCartPriceResponse(BuyResult cartPriceResponse)
    {
        getCartContextProvider().getCart()
            .setCartPriceResponse(cartPriceResponse, getContext());
    }

    protected PaymentMethod getPayment()
    {
        if (getCartContextProvider() == null)
        {
            return null;
        }
        return getCartContextProvider().getCart().getPayment();
    }

    private void setPayment(PaymentMethod payment)
    {
        getCartContextProvider().getCart().setPayment(payment);
    }

    private MobileShopAuthType getCartAuthType()
    {
        if (getCartContextProvider() == null)
        {
            return null;
        }
        return getCartContextProvider().getCart().getAuthType();
    }

    private void setCartAuthType(MobileShopAuthType authType)
    {
        getCartContextProvider().getCart().setAuthType(authType);
    }

    /**
     * Acts only when the cart's payment id is "logpay_wallet_google_pay". In both branches it
     * shows the tickeos_payment_failed_googlepay message and tracks it as a "global" error event.
     * Any other payment, or no payment, leaves this method without effect.
     */
    public void initPayment(CartProvider cartProvider, BuyRequestBody cartPriceCachedRequestBody)
    {
        final PaymentMethod payment = cartProvider.getCart().getPayment();
        cartProvider.getCart().getCartPriceResponse();
        if (payment != null)
        {
            if ("logpay_wallet_google_pay".equals(payment.getId()))
            {
                if (payment.getInitParameters() != null)
                {
                    getContext();
                    String errorMessage = getString(R.string.tickeos_payment_failed_googlepay);
                    ErrorDialog.buildMessageDialog(getContext(), errorMessage).show();
                    TrackerRegistry.getInstance().trackErrorEvent("global", errorMessage);
                }
                else
                {
                    String errorMessage = getString(R.string.tickeos_payment_failed_googlepay);
                    ErrorDialog.buildMessageDialog(getContext(), errorMessage).show();
                    TrackerRegistry.getInstance().trackErrorEvent("global", errorMessage);
                }
            }
        }
    }

    /**
     * Used to check if for a specific payment option a remote call is mandatory to proceed with the
     * corresponding checkout.
     *
     * @param cartProvider           the cart context
     * @param cartPriceRequestCache  the recent price request for the actual cart
     * @return true to indicate that a remote call is required, false otherwise
     */
    protected boolean isPaymentInitRequired(CartProvider cartProvider, BuyRequestBody cartPriceRequestCache)
    {
        // Example: the payment has one layout block with fields "a" and "b", and the cached map
        // holds only "a". Then "b" is missing and the result is true. A key that maps to null also
        // counts as missing. Every other payment id yields false.
        PaymentMethod payment = cartProvider.getCart().getPayment();
        Map<String, String> filledPaymentFields = cartPriceRequestCache.getPaymentMethod();
        LogCat.v(TAG, "isPaymentInitRequired payment=" + payment
            + " filledPaymentFields=" + filledPaymentFields);
        if (payment != null)
        {
            if ("logpay_wallet_google_pay".equals(payment.getId()))
            {
                // in the case of Google Pay, a buy request is required for the initialization only,
                // if some field is not set
                for (LayoutForm layoutForm : payment.getLayoutBlocks())
                {
                    for (FormField formField : layoutForm.getFields())
                    {
                        // any field is missing...
                        if (!filledPaymentFields.containsKey(formField.getName())
                            || filledPaymentFields.get(formField.getName()) == null)
                        {
                            return true; // ... init is required
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * Entry point for a purchase. The checks run in a fixed order: product count, sign-in
     * confirmation, payment initialisation, then removal of unpaid products. Only when all pass
     * are the screen and progress set up and the request sent.
     */
    public void executeBuyRequest(CartProvider cartProvider, BuyRequestBody buyRequestBody)
    {
        // A body with no products is rejected with an exception, not silently dropped.
        if (buyRequestBody.getProducts().size() <= 0)
        {
            throw new IllegalArgumentException("Missing products in buy request");
        }
        MobileShopAuthType authType = cartProvider.getCart().getAuthType();

        // Because && binds tighter than ||, this reads as (AUTHORIZATION or USER_PASSWORD, and
        // purchase not confirmed) or (AUTHORIZATION with tokens not valid for two weeks). Example:
        // a confirmed USER_PASSWORD user proceeds, while a confirmed AUTHORIZATION user with
        // tokens that expire sooner is sent to login.
        if ((authType == MobileShopAuthType.AUTHORIZATION
            || authType == MobileShopAuthType.USER_PASSWORD)
            && !SessionManager.isPurchaseConfirmed(getContext()) ||
            (authType == MobileShopAuthType.AUTHORIZATION && !TokenValidityChecker.hasTokensValidForTwoWeeks(getContext())))
        {
            // The login screen receives the provider and the body so that it can resume this same
            // purchase afterwards.
            PurchaseConfirmationLoginFragment purchaseConfirmationLoginFragment = new
                PurchaseConfirmationLoginFragment(
                cartProvider, buyRequestBody);
            startFragment(purchaseConfirmationLoginFragment, null);
            return;
        }
        // Payment initialisation is checked before unpaid products are removed, so a return here
        // leaves the body unchanged.
        if (isPaymentInitRequired(cartProvider, buyRequestBody))
        {
            initPayment(cartProvider, buyRequestBody);
            return;
        }
        // removeUnpaidProducts returns how many entries it dropped. Any removal stops the send.
        // The cart's own price body is then pruned, an open summary is refreshed, and the user
        // must confirm a dialog.
        int removedEntries = buyRequestBody.removeUnpaidProducts();
        if (removedEntries > 0)
        {
            if (cartProvider.getCart().getCartPriceRequestBody().removeUnavailableProducts() > 0
                && getEosFragmentManager().findFragmentByTag("SummaryFragment") != null)
            {
                ((SummaryFragment) getEosFragmentManager().findFragmentByTag("SummaryFragment")).refreshCart();
            }

            // The dialog cannot be cancelled, so the only way out is its button, which also pops
            // the current back stack entry.
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                .setTitle(R.string.dialog_buy_product_was_removed_title)
                .setMessage(getContext().getResources().getString(R.string.dialog_buy_product_was_removed))
                .setPositiveButton(R.string.dialog_set, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which)
                    {
                        dialog.dismiss();
                        getEosFragmentManager().popBackStack();
                    }
                })
                .setCancelable(false);
            builder.show();

            return;
        }
        // The body is stored before sending, so onSaveInstanceState can persist it if the fragment
        // is recreated mid-request.
        mBuyRequestBody = buyRequestBody;
        WindowFlags.keepScreenOn(getLifecycleActivity());

        // The progress views are looked up from this fragment's view on every call, so getView
        // must be non-null at this point.
        mProgressbarHorizontal = getView().findViewById(R.id.progressbar_horizontal);
        mProgressbarText = getView().findViewById(R.id.progressbar_text);
        // and show the progress bar
        updateProgressBar(true, getString(R.string.dialog_progress_wait_purchase));
        fireOrRefireBuyRequest(cartProvider, buyRequestBody);
    }

    /**
     * Sends the body without the checks in executeBuyRequest. onExecutePurchaseRetry uses it for
     * retries that PurchaseErrorHandler has already decided on. It builds the auth-failure
     * listener and the request callbacks, then starts the request.
     */
    protected void fireOrRefireBuyRequest(final CartProvider cart, final BuyRequestBody buyRequest)
    {
        LogCat.i(TAG, "fireOrRefireBuyRequest() ");
        // save the created BuyRequestBody in case of reuse out of onSaveInstanceState
        mBuyRequestBody = buyRequest;
        onPreRequest();

        SignedPostRequest<BuyResponse> purchaseRequest =
            new PurchaseRequest(getLifecycleActivity(), buyRequest);
        // Automatic logout is turned off so that an authentication failure reaches
        // failureListener, which decides what happens next.
        purchaseRequest.setAutoLogout(false);
        Callbacks.AuthFailureListener failureListener;
        failureListener = new Callbacks.AuthFailureListener()
        {
            @Override
            public void onUserAuthentificationWrong()
            {
                // The auth type here comes from the session, whereas executeBuyRequest reads it
                // from the cart.
                final MobileShopAuthType authType = SessionManager.getAuthType(getContext());
                if (authType == MobileShopAuthType.USER_PASSWORD
                    || authType == MobileShopAuthType.AUTHORIZATION)
                {
                    // Clearing the confirmation makes the next executeBuyRequest route to the
                    // login screen again. The dialog's button opens it straight away with the same
                    // cart and body.
                    SessionManager.setPurchaseConfirmed(getLifecycleActivity(), false);
                    AlertDialog.Builder errorDialog = ErrorDialog
                        .buildErrorDialog(getLifecycleActivity(), new HttpResponseStatus(401));
                    errorDialog.setNeutralButton(R.string.dialog_set,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(
                                DialogInterface dialogInterface, int i)
                            {
                                PurchaseConfirmationLoginFragment purchaseConfirmationLoginFragment = new
                                    PurchaseConfirmationLoginFragment(
                                    cart, buyRequest);
                                startFragment(purchaseConfirmationLoginFragment, null);
                            }
                        });
                    errorDialog.create().show();
                    TrackerRegistry.getInstance().trackErrorEvent("global", ErrorDialog.resolveErrorMessage(getLifecycleActivity(),
                        new HttpResponseStatus(401), null).toString());
                }
                else
                {
                    // For the remaining auth types, a non-anonymous session is logged out before
                    // the 401 dialog is shown. Both branches track the resolved 401 message as a
                    // "global" error.
                    if (SessionManager.getAuthType(getLifecycleActivity())
                        != MobileShopAuthType.ANONYMOUS)
                    {
                        SessionManager.sendLogoutRequest(getLifecycleActivity());
                    }
                    ErrorDialog.buildErrorDialog(getLifecycleActivity(), new HttpResponseStatus(401)).show();
                    TrackerRegistry.getInstance().trackErrorEvent("global", ErrorDialog.resolveErrorMessage(getLifecycleActivity(),
                        new HttpResponseStatus(401), null).toString());
                }
            }
        };

        // Reused across sends, so a later send with a different provider still uses the handler
        // built for the first one.
        if (mErrorHandler == null)
        {
            mErrorHandler = new PurchaseErrorHandler(getLifecycleActivity(), cart, this);
        }

        mRequestHandler =
            new AsyncHttpRequest<BuyResponse>(failureListener, this)
            {
                // The server's answer is handed to handleProductBuyInfo along with the exact body
                // that produced it.
                @Override
                protected final void onSuccess(BuyResponse buyResponse)
                {

                    // handling the info of the BuyResponse, inflating fragments as
                    // required
                    handleProductBuyInfo(buyRequest, buyResponse);
                }

                // A cancelled request sends the user to the login screen with the same cart and
                // body.
                @Override
                protected final void onRequestCancelled()
                {
                    PurchaseConfirmationLoginFragment purchaseConfirmationLoginFragment = new
                        PurchaseConfirmationLoginFragment(
                        cart, buyRequest);
                    startFragment(purchaseConfirmationLoginFragment, null);
                }

                // The status is handed to PurchaseErrorHandler. It answers through the
                // PurchaseErrorListener methods below, which may lead to a retry.
                @Override
                protected final void onRequestError(
                    BaseHttpResponse ignored)
                {
                    HttpResponseStatus httpResponseStatus = ignored
                        .getStatus();
                    mErrorHandler.handleError(httpResponseStatus, buyRequest);
                }

                // Undoes the setup from executeBuyRequest and onPrePurchaseRetry: allows the
                // screen to turn off, hides the progress bar and runs onPostRequest.
                @Override
                protected final void resetTask() {
                    WindowFlags.allowScreenOff(getLifecycleActivity());
                    updateProgressBar(false, "");
                    onPostRequest();
                }
            };
        mRequestHandler.execute(purchaseRequest);
    }

    /**
     * Handles the BuyResponse. Depending on its content the purchase is continued in an app, in
     * the browser or with a payment form, the errors are shown in the matching fragment, or the
     * completed purchase is processed.
     *
     * @param lastRequestBody the body that was send to the server
     * @param buyResponse     the response of the server
     */

    public void handleProductBuyInfo(BuyRequestBody lastRequestBody, BuyResponse buyResponse)
    {
        // Branches are tried in a fixed order: app, browser, payment object, cart/payment/consent
        // errors, product errors, account errors, finished order or credits, and finally unknown.
        // Example: a response with both app and browser data goes only to handleAppData.
        WindowFlags.allowScreenOff(getLifecycleActivity());
        updateProgressBar(false, "");
        // reset the purchase confirmation unless the purchase continues in the browser or an app
        if (!buyResponse.hasBrowser() && !buyResponse.hasApp())
        {
            SessionManager.resetPurchaseConfirmed(getLifecycleActivity(), false);
        }
        if (buyResponse.hasApp())
        {
            handleAppData(buyResponse.getApp(), buyResponse);
            return;
        }
        if (buyResponse.hasBrowser())
        {
            handleBrowserData(buyResponse.getBrowser(), lastRequestBody);
            return;
        }
        if (buyResponse.getPaymentObject() != null)
        {
            addPayment(buyResponse.getPaymentObject(), lastRequestBody);
        }
        else if (buyResponse.hasErrors() || buyResponse.hasPaymentErrors()
            || buyResponse.hasCustomerConsentErrors())
        {
            // handle errors involved to a cart or payment
            final ArrayList<ValidationError> cartErrors = new ArrayList<>();
            cartErrors.addAll(buyResponse.getErrors());
            cartErrors.addAll(buyResponse.getPaymentErrors());
            cartErrors.addAll(buyResponse.getCustomerConsentErrors());

            // A persisted cart shows its errors on the summary screen. Otherwise the purchase is
            // treated as a quick checkout and the product screen gets them.
            if (getCartContextProvider().isPersisted())
            {
                handleRegularPurchase(cartErrors);
            }
            else
            {
                handleQuickCheckout(cartErrors);
            }
        }
        else if (buyResponse.hasProductErrors())
        {
            handleProductErrors(buyResponse);
        }
        else if (buyResponse.hasAccountErrors())
        {
            handleAccountErrors(lastRequestBody, buyResponse);
        }
        else if (buyResponse.getOrder() != null && buyResponse.getOrder().isFinished() || buyResponse
            .hasCredits())
        {
            // These two flags are only forwarded to TickeosLibraryFacade after the local clean-up.
            final boolean purchaseFinished = buyResponse.getOrder() != null
                && buyResponse.getOrder().isFinished();
            final boolean microticketsAdded = buyResponse.hasCredits();
            // handle completed purchase
            trackPurchaseFinished(lastRequestBody);
            // These steps run while the cart is still present. clearGlobalCartContext comes later,
            // so getPayment still sees the selected payment when the provider is the shared
            // storage.
            storePaymentLocally();
            saveLocation(lastRequestBody);
            handleAnonymousPurchase(lastRequestBody);
            // Picks the ticket-list tab and replaces the stored credits before the cart is cleared
            // and the stack popped to root.
            choseTabToShowFromTicketValidityBegin(buyResponse);
            clearGlobalCartContext();
            mActivity.getEosFragmentManager().popToRoot();
            TickeosLibraryFacade.notifyPurchaseFinished(purchaseFinished, microticketsAdded);
        }
        else
        {
            // unknown state
            handleUnknownError();
        }
    }

        /**
         * Removes the cart's payment method from the quick-checkout preferences through
         * PaymentActions. It does nothing when the cart has no payment.
         */
        private void storePaymentLocally()
    {
        PaymentMethod paymentMethod = getPayment();
        if (paymentMethod != null)
        {
            PaymentActions paymentActions =
                new PaymentActions(new QuickCheckoutPreferences(getContext()));
            paymentActions.removePayment(paymentMethod);
        }
    }

    private void handleUnknownError()
    {
        // Builds an error dialog from a status of -1 and tracks the same resolved message as a
        // "global" error event.
        HttpResponseStatus status = new HttpResponseStatus(-1);
        ErrorDialog.buildErrorDialog(getLifecycleActivity(), status).show();
        TrackerRegistry.getInstance().trackErrorEvent("global",
            ErrorDialog.resolveErrorMessage(getLifecycleActivity(),
                status, null).toString());
    }

    /**
     * Runs only while attached to an activity. An order with a validity begin stores the VALID tab
     * as the last active tab, and the credits in the response replace the stored ones.
     */
    private void choseTabToShowFromTicketValidityBegin(BuyResponse buyResponse)
    {
        if (getLifecycleActivity() != null)
        {
            if (buyResponse.getOrder().getValidityBegin() != null)
            {
                SharedPrefStore
                    .saveInteger(getLifecycleActivity(), MobileShopPrefKey.LAST_ACTIVE_TAB,
                        TicketListTabId.VALID.toInt());
            }
            List<NamedItem> currentCredits = buyResponse.getCredits();
            replaceCredits(currentCredits);
        }
    }

    /**
     * Cancels any earlier replace task, allowing it to be interrupted, before starting a new one.
     * The application context is used so the task does not hold this fragment. With no context, no
     * new task starts.
     */
    private void replaceCredits(List<NamedItem> currentCredits)
    {
        if (mReplaceCreditsDbTask != null)
        {
            mReplaceCreditsDbTask.cancel(true);
        }
        if (getContext() != null)
        {
            mReplaceCreditsDbTask = new ReplaceCreditsTask(getContext().getApplicationContext(),
                currentCredits).execute();
        }
    }

    /**
     * Stores or clears guest customer data for prefilling. This happens only when the backend
     * supports guest checkout with prefill, the session is anonymous, and the request had customer
     * data.
     */
    private void handleAnonymousPurchase(BuyRequestBody lastRequestBody)
    {
        if (BackendManager.getActiveBackend().hasGuestCheckout()
            && BackendManager.getActiveBackend().hasPrefillCustomerDataGuestCheckout())
        {
            if (SessionManager
                .getAuthType(getContext()) == MobileShopAuthType.ANONYMOUS)
            {
                Map<String, String> customerData = lastRequestBody.getCustomer();
                JSONObject customerNames = null;
                boolean isPrefillEnabled = false;
                if (customerData.size() > 0)
                {
                    customerNames = new JSONObject(customerData);
                    try
                    {
                        // The flag is read from the customer map under the preference key's name.
                        // JSONObject.getBoolean accepts a Boolean or the strings "true"/"false",
                        // ignoring case. A missing or unparsable entry throws, leaves the flag
                        // false and clears the stored fields.
                        isPrefillEnabled = customerNames.getBoolean(MobileShopPrefKey.UNREGISTERED_CUSTOMER_CHECKBOX_PREFILL_PERSONALDATA.toString());
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                    if (isPrefillEnabled)
                    {
                        // The whole customer map is saved as JSON, including the flag entry
                        // itself.
                        SharedPrefStore.saveBoolean(getContext(),
                            MobileShopPrefKey.UNREGISTERED_CUSTOMER_CHECKBOX_PREFILL_PERSONALDATA, true);
                        SharedPrefStore.saveString(getContext(),
                            MobileShopPrefKey.UNREGISTERED_CUSTOMER_FIELDS_FOR_PREFILL, customerNames.toString());
                    }
                    else
                    {
                        SharedPrefStore.saveBoolean(getContext(),
                            MobileShopPrefKey.UNREGISTERED_CUSTOMER_CHECKBOX_PREFILL_PERSONALDATA, false);
                        SharedPrefStore.saveString(getContext(),
                            MobileShopPrefKey.UNREGISTERED_CUSTOMER_FIELDS_FOR_PREFILL, null);
                    }
                }
            }
        }
    }

    private void trackPurchaseFinished(BuyRequestBody lastRequestBody)
    {
        if (getContext() != null)
        {
            String purchaseFinished =
                getString(R.string.tickeos_tracking_sale_event_purchase_finished);
            TrackerRegistry.getInstance().trackSaleEvent(purchaseFinished,
                TrackingCart.getTrackingCartFromCart(lastRequestBody, getContext()));
        }
    }

    /**
     * Gives every location a distinct, falling timestamp starting at server time, so insertion
     * order can be recovered. Example at time T for one product with an origin, a destination and
     * one via: the stamps are T, T-1 and T-2, and the next product continues at T-3.
     */
    private void saveLocation(BuyRequestBody lastRequestBody)
    {
        if (getLifecycleActivity() != null)
        {
            long currentTime = ServerTime.getServerTimeMillis();
            Collection<CartProduct> products = lastRequestBody.getProductList();
            ArrayList<Location2> allLocations = new ArrayList<>();
            for (CartProduct product : products)
            {
                List<Location2> locations = new ArrayList<>();
                if (product.getLocation() != null)
                {
                    locations.add(product.getLocation());
                }
                if (product.getDestination() != null)
                {
                    locations.add(product.getDestination());
                }
                // A via list that is null or empty adds nothing.
                if (product.getVia() != null && product.getVia().size() > 0)
                {
                    locations.addAll(product.getVia());
                }
                for (Location2 location : locations)
                {
                    // Null entries in the via list are skipped and do not use up a timestamp.
                    if (location != null)
                    {
                        location.setTimestamp(currentTime);
                        allLocations.add(location);
                        currentTime--;
                    }
                }
            }
            insertLocations(allLocations);
        }
    }

    /**
     * Hands the location list to InsertCreditsTask on the application context. As with
     * replaceCredits, any earlier task is cancelled first.
     */
    private void insertLocations(List<Location2> lastVisitedLocations)
    {
        if (mInsertLocationDbTask != null)
        {
            mInsertLocationDbTask.cancel(true);
        }
        if (getContext() != null)
        {
            mInsertLocationDbTask =
                new InsertCreditsTask(getContext().getApplicationContext(), lastVisitedLocations)
                    .execute();
        }
    }

    /**
     * Handles any error involved to a registration or a missing/invalid authentication. Those
     * errors occurs when registration data or authentication data is invalid or missing, and
     * therefore user needs to correct it before the buy request is executed again.
     */
    private void handleAccountErrors(BuyRequestBody lastRequestBody, BuyResponse buyResponse)
    {
        // The customer-data screen gets the account errors and fields to show. It is targeted back
        // at this fragment with REQUEST_BUY_CUSTOMER_DATA_MISSING, so a RESULT_OK lets
        // retryBuyRequest resend the body stored in the bundle.
        AuthenticatedLayout accountFields = new AuthenticatedLayout(buyResponse.getAccountFields());
        ArrayList<ValidationError> accountErrors = new ArrayList<>(
            buyResponse.getAccountErrors());
        CustomerDataFragment customerDataFragment = new CustomerDataFragment(accountErrors,
            accountFields);

        Bundle buyBundle = new Bundle();
        customerDataFragment.setTargetFragment(this, REQUEST_BUY_CUSTOMER_DATA_MISSING);
        putBuyData(lastRequestBody, buyBundle);
        customerDataFragment.initArguments().putParcelable(EXTRA_EXTRAS, buyBundle);
        startFragment(customerDataFragment, null);
    }

    /**
     * Acts only when a ProductFragment with that tag exists. Otherwise nothing is shown for these
     * errors.
     */
    private void handleProductErrors(BuyResponse buyResponse)
    {
        Fragment productFragment = mActivity.getEosFragmentManager().findFragmentByTag("ProductFragment");
        if (productFragment != null)
        {
            ProductFragment productFragment1 = (ProductFragment) productFragment;
            // The back stack is popped before the pending fields are set on the product screen.
            mActivity.getEosFragmentManager().popBackStackTo("ProductFragment");
            productFragment1
                .setPendingFields(buyResponse.getProductErrors());
        }
    }

    /**
     * Passes the errors to the {@link ProductFragment} and brings it back if it is not visible.
     *
     * @param errors A list of validation errors.
     */
    private void handleQuickCheckout(ArrayList<ValidationError> errors)
    {
        // The fields are set first. The stack is popped only when the product screen is not
        // already visible.
        final Fragment productFragment = getEosFragmentManager().findFragmentByTag("ProductFragment");

        if (productFragment != null)
        {
            final ProductFragment productFragment1 = (ProductFragment) productFragment;
            productFragment1.setPendingFields(errors);
            if (!productFragment1.isVisible())
            {
                getEosFragmentManager().popBackStackTo("ProductFragment");
            }
        }
    }

    /**
     * Passes the errors to the {@link SummaryFragment}, bringing it back or starting a new one if
     * needed.
     *
     * @param errors A list of validation errors.
     */
    private void handleRegularPurchase(ArrayList<ValidationError> errors)
    {
        // A visible summary applies the errors at once. A hidden one keeps them pending while the
        // back stack is popped back to it.
        Fragment summaryFragment = mActivity.getEosFragmentManager().findFragmentByTag("SummaryFragment");
        if (summaryFragment != null)
        {
            SummaryFragment summaryFragment1 = (SummaryFragment) summaryFragment;
            summaryFragment1.onCartItemsReceived(errors);
            if (summaryFragment1.isVisible())
            {
                summaryFragment1.applyPendingCartItems();
            }
            else
            {
                mActivity.getEosFragmentManager().popBackStackTo("SummaryFragment");
            }
        }
        else
        {
            // last resort: start a new summary fragment
            LogCat.w(TAG, "handleProductBuyInfo: summary fragment not found to display errors");
            // The errors are handed over before the new summary is started under the
            // "SummaryFragment" tag.
            summaryFragment = new SummaryFragment();
            ((SummaryFragment) summaryFragment).onCartItemsReceived(errors);
            startFragment(summaryFragment, "SummaryFragment");
        }
    }

    /**
     * Stores the body under EXTRA_BUY_BODY. It is protected so subclasses can change what goes
     * into the bundles built by handleAccountErrors and handleBrowserData.
     */
    protected void putBuyData(BuyRequestBody lastRequestBody, Bundle buyBundle)
    {
        buyBundle.putParcelable(EXTRA_BUY_BODY, lastRequestBody);
    }

    /**
     * If this fragment was opened from a SummaryFragment, popping once goes back to it. Otherwise
     * an existing summary is brought forward, or a new one is added.
     */
    public void showSummaryFragment()
    {
        if (getTargetFragment() instanceof SummaryFragment)
        {
            getEosFragmentManager().popBackStack();
            return;
        }
        Fragment summaryFragment =
            mActivity.getEosFragmentManager().findFragmentByTag("SummaryFragment");
        if (summaryFragment != null)
        {
            mActivity.getEosFragmentManager().popBackStackTo("SummaryFragment");
        }
        else
        {
            SummaryFragment fragment = new SummaryFragment();
            mActivity.getEosFragmentManager().addFragment(fragment, "SummaryFragment");
        }
    }

    //
    // Proceed to Payment Gateway
    //

    /**
     * Handles the {@link PaymentRedirect} data. The target payment gateway is opened either in an
     * internal view or in an external browser.
     *
     * @param browserData All the required data to reach the redirect URL.
     */
    public void handleBrowserData(final PaymentRedirect browserData, BuyRequestBody lastRequestBody)
    {
        // The bundle carries the body so that the return path can resend it through
        // retryBuyRequest.
        Bundle buyBundle = new Bundle();
        putBuyData(lastRequestBody, buyBundle);
        // The "browser" type opens an external custom tab. Any other type loads the redirect in an
        // in-app BrowserInteractionFragment.
        if ("browser".equals(browserData.getType()))
        {
            if (browserData.getPaypalToken() != null)
            {
                // The risk component is initialised only when the redirect carries a token.
                RiskManager.initRiskComponent(getContext(), browserData.getPaypalToken());
            }
            // The done URL comes from the request body. When it is set, the activity registers it
            // so that returning through it delivers REQUEST_BUY_BY_DONE_URL with the bundle.
            // Without it, the tab opens with no return hook.
            Uri doneUri = lastRequestBody.getDoneUrl();
            // send and open redirect url with custom tabs
            if (doneUri != null)
            {
                mActivity.putBrowserData(doneUri, this, REQUEST_BUY_BY_DONE_URL, buyBundle);
                mSaveTempCartPriceResponse = true;
            }
            CustomTabsAccessor.openUrl(mActivity, Uri.parse(browserData.getRedirectUrl()));
        }
        else
        {
            // The redirect URL is built with REQUEST_BROWSER_BUY, while the in-app fragment itself
            // is targeted with REQUEST_BUY_BY_DONE_URL.
            Uri uri = mActivity
                .generateRedirectUrl(browserData, this, REQUEST_BROWSER_BUY, lastRequestBody);
            final String headline = getString(R.string.headline_payment_list);
            BrowserInteractionFragment browserFragment =
                new BrowserInteractionFragment(uri.toString(), browserData.getDoneUrl(),
                    browserData.getCancelUrl(), headline, true);
            Bundle args = browserFragment.initArguments();
            args.putParcelable(EXTRA_EXTRAS, buyBundle);
            browserFragment.setTargetFragment(this, REQUEST_BUY_BY_DONE_URL);

            // redirect
            mActivity.getEosFragmentManager().addFragment(browserFragment, "BrowserInteractionFragment");
        }
    }

    /**
     * Handles the app payment data of a buy response.
     *
     * @param initParameters the initial parameters
     */
    protected void handleAppData(BaseInitParameters initParameters, BuyResponse buyResponse)
    {
        // Compares only the init parameters' id. It is protected so that subclasses can take over
        // the app hand-off.
        if ("mobile_pay".equals(initParameters.getId()))
        {
            // nothing to do for MobilePay
        }
        else if ("google_pay".equals(initParameters.getId()))
        {
            getContext();
        }
    }

    //
    // Proceed to Payment Parameter
    //

    /**
     * @param paymentMethod A complete instance of {@link PaymentMethod} required to determine all
     *                      parameters in the form layout.
     */
    private void addPayment(PaymentMethod paymentMethod, BuyRequestBody lastRequestBody)
    {
        // A stored payment leads to nothing here. A new payment shows its form when it has layout
        // blocks, and otherwise a generic error that is tracked as "global".
        if (paymentMethod.isStored())
        {
            // nothing to do for stored payments
        }
        else
        {
            if (paymentMethod.hasLayoutBlocks())
            {
                showPaymentParameterFragment(paymentMethod, lastRequestBody);
            }
            else
            {
                String errorMessage = getString(R.string.error_unknown_error_occured);
                ErrorDialog.buildMessageDialog(getContext(), errorMessage).show();
                TrackerRegistry.getInstance().trackErrorEvent("global", errorMessage);
            }
        }
    }

    /**
     * Writes the body under EXTRA_BUY_BODY directly, so overrides of putBuyData do not change this
     * bundle. Targeting REQUEST_PAYMENT_PARAMETER sends a RESULT_OK back through retryBuyRequest.
     */
    private void showPaymentParameterFragment(PaymentMethod paymentMethod, BuyRequestBody lastRequestBody)
    {
        PaymentParameterFragment fragment = new PaymentParameterFragment(paymentMethod, lastRequestBody);
        final Bundle buyBundle = new Bundle();
        buyBundle.putParcelable(EXTRA_BUY_BODY, lastRequestBody);
        fragment.initArguments().putParcelable(EXTRA_EXTRAS, buyBundle);
        fragment.setTargetFragment(this, REQUEST_PAYMENT_PARAMETER);
        getEosFragmentManager()
            .addFragment(fragment, "PaymentParameterFragment");
    }

    //
    // MobilePay Results
    //

    public void onMobilePayResultSuccess(String external_payment_id,
                                         String order_id,
                                         String signature,
                                         BigDecimal paid_amount,
                                         Intent intent)
    {
        // Only the EXTRA_EXTRAS bundle of the intent is used to resend. The payment values passed
        // in are not read.
        final Bundle extras = intent.getParcelableExtra(EXTRA_EXTRAS);
        retryBuyRequest(extras);
    }

    public void onMobilePayResultFailure(int errorCode,
                                         String errorText,
                                         String errorMessage)
    {
        // The dialog and the tracked event both use errorText. errorCode and errorMessage are not
        // read.
        AlertDialog alertDialog = ErrorDialog.buildMessageDialog(getContext(), errorText).create();
        alertDialog.show();
        TrackerRegistry.getInstance().trackErrorEvent("global", errorText);
    }

    public void onMobilePayResultCancel()
    {
    }

    /*
    Methods related to PurchaseErrorListener.
     */
    @Override
    public void onStartingErrorHandling()
    {
        // Called when PurchaseErrorHandler takes over. It re-enables navigation and removes the
        // purchase progress state.
        getNavigationController().setEnabled(true);
        updateProgressBar(false, "");
        WindowFlags.allowScreenOff(getLifecycleActivity());
    }

    @Override
    public void onUnhandledError(HttpResponseStatus httpResponseStatus)
    {
        // Errors the handler does not deal with fall back to the generic onError of the base
        // fragment.
        onError(httpResponseStatus);
    }

    @Override
    public void onPrePurchaseRetry()
    {
        // Repeats the setup from executeBuyRequest before a retry the handler has started.
        WindowFlags.keepScreenOn(getLifecycleActivity());
        updateProgressBar(true, getString(R.string.dialog_progress_wait_purchase));
        onPreRequest();
    }

    @Override
    public void onExecutePurchaseRetry(CartProvider cart, BuyRequestBody buyRequestBody)
    {
        // Retries go straight to fireOrRefireBuyRequest, skipping the checks in executeBuyRequest.
        fireOrRefireBuyRequest(cart, buyRequestBody);
    }

    @Override
    public void onPurchaseCanceled()
    {
        // A cancelled purchase tells the library, clears the shared cart and returns to the root
        // fragment.
        updateProgressBar(false, "");
        WindowFlags.allowScreenOff(getLifecycleActivity());
        TickeosLibraryFacade.notifyPurchaseInterrupted();
        clearGlobalCartContext();
        mActivity.getEosFragmentManager().popToRoot();
    }

    /**
     * A cart context passed in the arguments takes priority. Without one, the shared
     * CartContextStorage is used.
     */
    public CartProvider getCartContextProvider()
    {
        if (getArguments() != null && getArguments().containsKey(ARG_CART_CONTEXT))
        {
            return getArguments().getParcelable(ARG_CART_CONTEXT);
        }
        else
        {
            return CartContextStorage.getInstance(getContext());
        }
    }

    /**
     * Always the shared storage's cart, even when the arguments hold a separate cart context.
     */
    public CartContext getGlobalCartContext()
    {
        return CartContextStorage.getInstance(getContext()).getCart();
    }

    public void clearGlobalCartContext()
    {
        CartContextStorage.getInstance(getContext()).clearCart();
    }

}
