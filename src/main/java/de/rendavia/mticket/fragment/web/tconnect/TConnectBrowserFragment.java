/*
 * Shows an identity provider's auth page in a web view and hands the outcome back to the caller.
 * The second constructor stores the provider in the fragment arguments, and onCreate reads it
 * back, so mServer must be set before the web view client is created. The client gets the
 * provider's done URI with this fragment as callback and error listener. onDone turns the done
 * URI's query parameters into a result intent, while onCancel and the back key only pop screens
 * and deliver no result.
 */
package de.rendavia.mticket.fragment.web.tconnect;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebViewClient;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.fragment.web.BaseWebFragment;
import de.rendavia.mticket.fragment.web.interaction.BrowserInteractionWebViewClient;
import de.rendavia.mticket.model.auth.IdentityProvider;
import de.rendavia.mticket.peer.server.ServerPeer;

import java.net.URI;
import java.util.List;

public class TConnectBrowserFragment extends BaseWebFragment
        implements BrowserInteractionWebViewClient.InteractionCallback {

    public final static String SERVER_ID_EXTRA = TConnectBrowserFragment.class.getName() + ".SERVER_ID";
    public final static String REQUEST_CODE_EXTRA = TConnectBrowserFragment.class.getName() + ".REQUEST_CODE";
    public final static String ERROR_EXTRA = TConnectBrowserFragment.class.getName() + ".ERROR";
    public final static String ERROR_MESSAGE_EXTRA = TConnectBrowserFragment.class.getName() + ".ERROR_MESSAGE";

    private final static String SERVER_EXTRA = TConnectBrowserFragment.class.getName() + ".SERVER";

    private IdentityProvider mServer;
    private BrowserInteractionWebViewClient mWebViewClient;

    /**
     * Android needs the empty constructor to recreate the fragment; the provider then comes from
     * the saved arguments.
     */
    public TConnectBrowserFragment() {
        super();
    }

    /**
     * Loads the provider's auth URI and saves the provider as a Parcelable argument so it survives
     * recreation.
     */
    public TConnectBrowserFragment(IdentityProvider server, String title) {
        super(server.getAuthUri(), title);

        Bundle args = initArguments();
        args.putParcelable(SERVER_EXTRA, server);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mServer = getArguments().getParcelable(SERVER_EXTRA);
    }

    @Override
    protected final WebViewClient createWebViewClient() {
        // Created once and reused, so repeated calls return the same client with the same
        // callbacks.
        if (mWebViewClient == null) {
            mWebViewClient = new BrowserInteractionWebViewClient(getLifecycleActivity(), mServer.getDoneUri(), null, this);
            mWebViewClient.setErrorListener(this);
        }
        return mWebViewClient;
    }

    @Override
    public final void onDone(URI doneUri) {
        Uri uri = Uri.parse(doneUri.toString());

        // A missing request code is only logged; the result is still delivered, with a null
        // request code extra.
        String requestCode = uri.getQueryParameter(mServer.getRequestCodeParameter());
        if (requestCode == null) {
            LogCat.w(TConnectBrowserFragment.class.getSimpleName(), "onBrowserInteractionDone: requestCodeParam \"" + mServer.getRequestCodeParameter() + "\" not found in doneUri=" + doneUri);
        }

        Intent intent = new Intent();
        intent.putExtra(SERVER_ID_EXTRA, mServer.getId());
        intent.putExtra(REQUEST_CODE_EXTRA, requestCode);
        String errorParam = mServer.getRequestErrorParameter();
        // Error extras are added only when the provider names the query parameter, and the extra
        // may still be null if the URI lacks that parameter.
        if (errorParam != null) {
            String error = uri.getQueryParameter(errorParam);
            intent.putExtra(ERROR_EXTRA, error);
        }
        String errorMessageParam = mServer.getRequestErrorDescriptionParameter();
        if (errorMessageParam != null) {
            String errorMessage = uri.getQueryParameter(errorMessageParam);
            intent.putExtra(ERROR_MESSAGE_EXTRA, errorMessage);
        }
        // Delivered as RESULT_OK even when error parameters are present, so the receiver has to
        // check ERROR_EXTRA itself.
        deliverResult(Activity.RESULT_OK, intent);

        getEosFragmentManager().popBackStack();
    }

    @Override
    public final void onCancel() {
        getEosFragmentManager().popBackStack();
    }

    /**
     * Closes the fragment.
     *
     * @return always true, the back press is consumed
     */
    @Override
    public boolean onBackPressed() {
        exitFragment();
        return true;
    }

    @Override
    protected final void exitFragment() {
        ServerPeer serverPeer = new ServerPeer(getContext());
        // Counts every stored identity provider. With zero or several providers, or with native
        // login or anonymous mode on, only this fragment is popped.
        List<IdentityProvider> allServerObjects = serverPeer.queryAll(null, true,null);
        // with a single identity provider the screen below is closed as well
        if (!BackendManager.getActiveBackend().hasNativeLogin() &&
            !BackendManager.getActiveBackend().isAnonymousModeEnabled() &&
            allServerObjects.size() == 1) {
            getEosFragmentManager().popBackStack();
        }
        getEosFragmentManager().popBackStack();
    }

    /**
     * This fragment requires no authentication.
     */
    @Override
    public boolean isAuthenticationRequired() {
        return false;
    }
}
