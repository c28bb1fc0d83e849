/*
 * Follows page starts in the purchase web view and compares each URL against three addresses from
 * the active backend: login success, purchase success and purchase cancel. A login success URL
 * logs the user in through SessionManager, using data read by LoginDoneUrlParser. The purchase
 * URLs are passed on to the PurchaseCallback, which BrowserPurchaseFragment implements. The
 * handled flag limits the done callback to the first purchase success URL that parses. release
 * clears the callback and the context when the fragment is destroyed.
 */
package de.rendavia.mticket.fragment.web.purchase;

import android.content.Context;
import android.graphics.Bitmap;
import android.webkit.WebView;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.common.UriHelper;
import de.rendavia.mticket.fragment.web.EosWebViewClient;
import de.rendavia.mticket.model.login.Authorization;
import de.rendavia.mticket.session.SessionManager;

import java.net.MalformedURLException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public final class PurchaseWebViewClient extends EosWebViewClient
{
    public static String TAG = "PurchaseWebViewClient";
    private PurchaseCallback callback;
    private Context context;

    /**
     * Flag that indicates if the purchase process is completed already
     */
    private boolean handled = false;

    public PurchaseWebViewClient(Context context, PurchaseCallback callback)
    {
        super(context);
        this.context = context;
        this.callback = callback;
    }

    @Override
    public final void onPageStarted(WebView view, String url, Bitmap favicon)
    {

        // The base handling runs first for every URL, including the ones matched below. The three
        // target URLs are read from the backend again on each page start.
        super.onPageStarted(view, url, favicon);

        URI uri = UriHelper.toUri(url);

        URI auth_url = UriHelper.toUri(BackendManager.getActiveBackend().getLoginSuccessUrl());
        URI purchase_done_url = UriHelper.toUri(BackendManager.getActiveBackend().getPurchaseSuccessUrl());
        URI purchase_cancel_url = UriHelper.toUri(BackendManager.getActiveBackend().getPurchaseCancelUrl());

        // Any parsing step that fails, or that finds no authorization list, ends this branch
        // without logging in; nothing is reported to the callback from here.
        if (UriHelper.isSameOrigin(uri, auth_url))
        {
            LoginDoneUrlParser parser;
            try
            {
                parser = new LoginDoneUrlParser(url);
            }
            catch (MalformedURLException e)
            {
                e.printStackTrace();
                return;
            }
            List<Authorization> authorization = new ArrayList<>();
            try
            {
                authorization = parser.getAuthorizations();
            }
            catch (LoginDoneUrlParser.AuthorizationParseException e)
            {
                e.printStackTrace();
                return;
            }
            if (authorization == null)
            {
                LogCat.e(TAG, "onPageStarted:auth_url authorization: null");
                return;
            }
            String username;

            try
            {
                username = parser.getUsername();
            }
            catch (LoginDoneUrlParser.UsernameMissingException e)
            {
                e.printStackTrace();
                return;
            }

            boolean rememberMe = parser.isRememberLogin();
            SessionManager.loginWithAuthorization(context, username, authorization, rememberMe);
            // When the backend has the skip-confirmation option, the purchase is marked as
            // confirmed right after the login.
            if (BackendManager.getActiveBackend().hasSkipPurchaseConfirmation())
            {
                SessionManager.setPurchaseConfirmed(context, true);
            }

        }
        else if (!handled && UriHelper.isSameOrigin(uri, purchase_done_url))
        {
            try
            {
                PurchaseDoneUrlParser parser = new PurchaseDoneUrlParser(url);

                // Set before the getters run, so once a success URL parses, a later success page
                // start no longer reaches this branch, even if its query is bad.
                handled = true;

                // The return values are discarded; these calls only check that both parameters are
                // present. The catch below still completes the purchase when one is missing or the
                // URL does not parse.
                parser.getPurchaseId();
                parser.getCustomerCode();

                callback.onPurchaseDone();
            }
            catch (Exception exception)
            {
                LogCat.v(TAG, exception.getMessage());
                callback.onPurchaseDone();
            }
        }
        else if (UriHelper.isSameOrigin(uri, purchase_cancel_url))
        {
            // The cancel branch has no flag, so each cancel page start reports to the callback
            // again.
            this.callback.onPurchaseCancel();
        }
    }

    public final void release()
    {
        this.callback = null;
        this.context = null;

    }

    public interface PurchaseCallback
    {
        /**
         * Called when the purchase done url gets loaded.
         */
        void onPurchaseDone();

        /**
         * Called when the purchase cancel url gets loaded.
         */
        void onPurchaseCancel();
    }
}
