/*
 * Base class for payment screens: it submits payment data, removes a stored method or makes one
 * the default, and loads payment logos. Each action runs through startRequest, which keeps one
 * pending request and cancels any earlier one. A submit response either starts a redirect or
 * reports the added method. Both redirect kinds use request code 30 and store the
 * RedirectParameters in a bundle, which onActivityResult reads back to submit them again. Logos
 * from built-in resources are cached in a map, which the FileCallback methods invalidate when a
 * matching file is saved.
 */
package de.rendavia.mticket.buyticket.payment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.collection.ArrayMap;

import de.rendavia.mticket.BaseCartFragment;
import de.rendavia.mticket.BaseFragment;
import de.rendavia.mticket.FileCallback;
import de.rendavia.mticket.InfoDialog;
import de.rendavia.mticket.TickeosActivity;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.customtabs.CustomTabsAccessor;
import de.rendavia.mticket.fragment.web.interaction.BrowserInteractionFragment;
import de.rendavia.mticket.imagecache.DrawableCache;
import de.rendavia.mticket.risk.RiskManager;
import de.rendavia.mticket.library.TickeosLibraryFacade;
import de.rendavia.mticket.model.PaymentRedirect;
import de.rendavia.mticket.model.payment.PaymentMethod;
import de.rendavia.mticket.model.payment.PaymentMethodsResponse;
import de.rendavia.mticket.model.payment.RedirectParameters;
import de.rendavia.mticket.model.payment.SelectedMethodHolder;
import de.rendavia.mticket.model.payment.SelectedMethodStore;
import de.rendavia.mticket.model.resource.Resource;
import de.rendavia.mticket.request.AsyncHttpRequest;
import de.rendavia.mticket.request.BaseHttpRequest;
import de.rendavia.mticket.request.ErrorListener;
import de.rendavia.mticket.request.ticket.TicketDetailRequest;
import de.rendavia.mticket.request.ticket.TicketRefreshRequest;
import de.rendavia.mticket.request.ticket.TicketSubmitRequest;
import de.rendavia.mticket.tracking.TrackerRegistry;
import de.tickeos.mobile.android.R;

import java.io.File;
import java.util.List;
import java.util.Map;

public abstract class BasePaymentFragment extends BaseCartFragment implements FileCallback {

    /**
     * Prefixed with the class name so the argument key cannot clash with keys added by subclasses
     * or other fragments.
     */
    private static final String standaloneExtra = BasePaymentFragment.class.getName() + ".STANDALONE";
    /**
     * Bundle key for the RedirectParameters handed to a redirect and read back in
     * onActivityResult.
     */
    private static final String paymentBodyExtra = BasePaymentFragment.class.getName() + ".PAYMENT_ADD_BODY";

    /**
     * Built-in logo drawables keyed by resource identifier; only loadPaymentLogo fills it and only
     * onFinished clears it.
     */
    private final Map<String, Drawable> drawableCache = new ArrayMap<>();
    /**
     * The single request allowed to run; startRequest replaces it and PaymentRequest.resetTask
     * clears it.
     */
    private AsyncHttpRequest<?> pendingRequest;
    /**
     * Set by onFileSaved so that the cache is cleared later, in onFinished, rather than
     * immediately.
     */
    private boolean drawableCacheStale = false;

    private boolean standalone;

    public BasePaymentFragment() {
    }

    /**
     * @param isStandalone create fragment in standalone mode, in which an added payment method is not
     *                     selected for the cart
     */
    protected BasePaymentFragment(boolean isStandalone) {
        // Kept in the arguments so the flag survives fragment recreation; onCreate copies it into
        // standalone.
        initArguments().putBoolean(standaloneExtra, isStandalone);
    }

    @Override
    public void onStop() {
        if (pendingRequest != null) {
            // Stops the running payment request once the fragment is no longer visible.
            pendingRequest.cancel();
        }
        super.onStop();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        standalone = args.getBoolean(standaloneExtra);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // 30 is the request code startPaymentRedirect uses for both redirect kinds, so only
        // returns from a payment redirect are handled here.
        if (requestCode == 30) {
            if (resultCode == Activity.RESULT_OK) {
                mActivity.removeDoneUri(intent);
                // The external-browser path delivers the bundle under dataExtraKey; the in-app
                // BrowserInteractionFragment path delivers it under EXTRA_EXTRAS, as set in
                // startPaymentRedirect.
                Bundle data = intent.getParcelableExtra(TickeosActivity.dataExtraKey);
                if (data == null) {
                    data = intent.getParcelableExtra(BaseFragment.EXTRA_EXTRAS);
                }
                if (data != null) {
                    RedirectParameters body = data.getParcelable(paymentBodyExtra);
                    if (body != null) {
                        // Resubmits the same parameters after the user returns, so the server's
                        // response again decides what happens, possibly another redirect.
                        submitPaymentBody(body);
                    } else {
                        LogCat.e("BasePaymentFragment", "onActivityResult body == null");
                    }
                } else {
                    LogCat.e("BasePaymentFragment", "onActivityResult extras == null");
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // A cancelled redirect is only logged; no request is started.
                LogCat.e("BasePaymentFragment", "onActivityResult: Activity.ResultCanceled");
            }
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    protected final boolean isStandalone() {
        return standalone;
    }

    /**
     * Inner class so every payment call can reach pendingRequest and report its end through
     * onPaymentRequestCancelled.
     */
    protected abstract class PaymentRequest<T> extends AsyncHttpRequest<T> {
        protected PaymentRequest(ErrorListener errorListener) {
            super(errorListener);
        }

        @Override
        protected void resetTask() {
            super.resetTask();
            // The identity check keeps a superseded request's reset from clearing the newer
            // pending request or firing the cancel hook for it.
            if (this == pendingRequest) {
                pendingRequest = null;
                onPaymentRequestCancelled();
            }
        }
    }

    protected final void submitPaymentBody(final RedirectParameters parameters) {
        TicketSubmitRequest request = new TicketSubmitRequest(getLifecycleActivity(), parameters);

        startRequest(new PaymentRequest<PaymentMethodsResponse>(this) {
            @Override
            protected final void onSuccess(PaymentMethodsResponse response) {

                // The original parameters are passed on so a browser redirect can carry them and
                // return them for resubmission.
                handlePaymentList(parameters, response);
            }
        }, request);
    }

    protected final void removePaymentMethod(PaymentMethod paymentMethod) {
        final TicketDetailRequest request = new TicketDetailRequest(getLifecycleActivity(), paymentMethod);

        startRequest(new PaymentRequest<SelectedMethodHolder>(this) {
            @Override
            protected final void onSuccess(SelectedMethodHolder holder) {
                showRemovedDialog(holder);
            }
        }, request);
    }

    protected final void setDefaultPaymentMethod(PaymentMethod paymentMethod) {
        final TicketRefreshRequest request = new TicketRefreshRequest(getLifecycleActivity(), paymentMethod);
        startRequest(new PaymentRequest<SelectedMethodStore>(this) {
            @Override
            protected final void onSuccess(SelectedMethodStore store) {
                showSetDefaultDialog(store);
            }
        }, request);
    }

    /**
     * Returns the task itself, while pendingRequest holds whatever execute returned.
     */
    protected final <T> AsyncHttpRequest<T> startRequest(PaymentRequest<T> task, BaseHttpRequest<T> request) {
        // Abort any pending request
        if (pendingRequest != null) {
            pendingRequest.cancel();
        }

        pendingRequest = task.execute(request);
        return task;
    }

    /**
     * Hook, empty by default; resetTask calls it when the current pending request ends.
     */
    protected void onPaymentRequestCancelled() {
    }

    /**
     * Returns true only when the added method was reported; a null response or a redirect yields
     * false.
     */
    protected boolean handlePaymentList(RedirectParameters request, PaymentMethodsResponse paymentList) {
        if (paymentList != null) {
            if (paymentList.hasBrowser()) {
                // A redirect takes precedence, so stored methods are not counted and no dialog is
                // shown.
                startPaymentRedirect(paymentList.getBrowser(), request);
                return false;
            }

            // Show the added payment and select it (if it is the only stored one and we
            // are not in standalone mode)
            List<PaymentMethod> paymentListMethods = paymentList.getMethods();
            int countStoredMethods = 0;
            for (PaymentMethod method : paymentListMethods) {
                if (method.isStored()) {
                    countStoredMethods++;
                }
            }

            // Example: with three methods of which only one is stored, outside standalone mode,
            // the cart gets paymentList.getMethod() and the summary is shown; with two stored
            // methods the cart is left as is. The dialog below shows in both cases.
            if (countStoredMethods == 1 && !standalone) {
                getCartContextProvider().getCart().setPayment(paymentList.getMethod());
                showSummaryFragment();
            }

            showPaymentAddedDialog(paymentList.getMethod());
            return true;
        }

        return false;
    }

    protected final void startPaymentRedirect(PaymentRedirect redirect, RedirectParameters debitRequest) {
        Uri doneUri;
        Bundle args = new Bundle();
        args.putParcelable(paymentBodyExtra, debitRequest);
        // The "browser" type opens an external custom tab; any other type opens the in-app
        // BrowserInteractionFragment.
        if ("browser".equals(redirect.getType())) {
            if (redirect.getPaypalToken() != null) {
                // The risk component is set up with the token before the app leaves for the
                // browser.
                RiskManager.initRiskComponent(getContext(), redirect.getPaypalToken());
            }
            // The return is registered only when the parameters carry a done URI; the page still
            // opens without one.
            if ((doneUri = debitRequest.getDoneUri()) != null) {
                mActivity.putBrowserData(doneUri, this, 30, args);
            }
            CustomTabsAccessor.openUrl(getLifecycleActivity(), Uri.parse(redirect.getRedirectUrl()));
        } else {
            Uri onlinePayment = mActivity.generateRedirectUrl(redirect, this, 30, debitRequest);
            String title = getString(R.string.headline_payment_list);
            BrowserInteractionFragment onlinePaymentFragment = new BrowserInteractionFragment(onlinePayment.toString(), redirect.getDoneUrl(), redirect.getCancelUrl(), title, true);
            // The args and the target fragment with code 30 are how onActivityResult later finds
            // the parameters on this path.
            onlinePaymentFragment.initArguments().putParcelable(BaseFragment.EXTRA_EXTRAS, args);
            onlinePaymentFragment.setTargetFragment(this, 30);
            mActivity.getEosFragmentManager().showFragment(onlinePaymentFragment, BrowserInteractionFragment.class.getSimpleName());
        }
    }

    protected final void showPaymentAddedDialog(PaymentMethod paymentMethod) {

        String resource = getResources().getString(R.string.info_payment_method_added);
        String message = String.format(resource, paymentMethod.getName());
        // The hint sentence is appended only when the hint is non-null and non-empty.
        if (paymentMethod.getHintText() != null && paymentMethod.getHintText().length() > 0) {
            message += " " + String.format(getResources().getString(R.string.info_payment_method_added_details), paymentMethod.getHintText());
        }
        final String paymentStatusEvent = getString(R.string.tickeos_tracking_payment_button_payment_added_success);
        InfoDialog.createInfoBuilder(mActivity).setMessage(message).setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // The success event is tracked when the dialog is dismissed, tagged with the
                // method id.
                TrackerRegistry.getTracker().trackButtonEvent(paymentStatusEvent, paymentMethod.getId());
            }
        }).show();
    }

    protected void showRemovedDialog(final SelectedMethodHolder selectedMethodHolder) {

        // With no holder or no method, no dialog is shown.
        if (selectedMethodHolder == null || selectedMethodHolder.getMethod() == null) {
            return;
        }

        PaymentMethod paymentMethod = selectedMethodHolder.getMethod();

        InfoDialog.createInfoBuilder(mActivity).setTitle(R.string.menu_remove)
                .setMessage(getString(R.string.info_payment_method_removed, paymentMethod.getName())).show();

    }

    protected void showSetDefaultDialog(final SelectedMethodStore selectedMethodStore) {
        if (selectedMethodStore == null || selectedMethodStore.getMethod() == null) {
            return;
        }
        PaymentMethod paymentMethod = selectedMethodStore.getMethod();
        InfoDialog.createInfoBuilder(mActivity).setTitle(getText(R.string.menu_set_default))
                .setMessage(getString(R.string.info_payment_method_set_default, paymentMethod.getName())).show();
    }

    /**
     * Lookup order: the map, a built-in resource, DrawableCache by logo URL, then the generic
     * unknown-payment logo.
     */
    protected final Drawable loadPaymentLogo(PaymentMethod paymentMethod) {

        Drawable result = null;

        // First see if the payment method has a builtin resource
        String payMethLogoResourceIdentifier = paymentMethod.getLogoResourceIdentifier();
        // isGraphic rejects identifiers that are empty or only whitespace, so these skip the
        // resource lookup.
        if (payMethLogoResourceIdentifier != null && TextUtils.isGraphic(payMethLogoResourceIdentifier)) {

            // First look into our cache...
            if (drawableCache.containsKey(payMethLogoResourceIdentifier)) {
                return drawableCache.get(payMethLogoResourceIdentifier);
            }

            result = TickeosLibraryFacade.loadDrawable(getContext(), payMethLogoResourceIdentifier);

            // If we found one, cache it
            if (result != null) {
                // Only built-in resources are cached here; logos fetched by URL rely on
                // DrawableCache.
                drawableCache.put(payMethLogoResourceIdentifier, result);
            }
        }

        if (result == null) {
            // No builtin resource found: Now check the logo cache
            if (paymentMethod.getLogoUrl() != null && TextUtils.isGraphic(paymentMethod.getLogoUrl())) {
                String logoUrlString = paymentMethod.getLogoUrl();
                // May still be null, which leads to the unknown logo below.
                result = DrawableCache.getInstance().getDrawable(logoUrlString);
            }
        }

        if (result == null) {
            // Nothing worked: use the unknown payment logo
            result = getResources().getDrawable(R.drawable.payment_logo_unknown);
        }

        return result;
    }

    @Override
    public final void onFileSaved(Resource resource, File file) {
        // Only marks the map stale when the saved resource's identifier is already cached;
        // clearing is deferred until onFinished.
        if (drawableCache.containsKey(resource.getIdentifier())) {
            drawableCacheStale = true;
        }
    }

    @Override
    public void onFinished(boolean succeeded) {
        if (drawableCacheStale) {
            drawableCacheStale = false;
            // The whole map is dropped, so the next loadPaymentLogo call loads every built-in logo
            // afresh.
            drawableCache.clear();
        }
    }
}
