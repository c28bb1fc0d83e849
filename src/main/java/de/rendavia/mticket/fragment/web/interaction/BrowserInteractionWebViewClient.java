/*
 * Watches a WebView's navigation for two fixed URLs, a done URL and a cancel URL, and turns the
 * first match on either into one call to an InteractionCallback. Both shouldOverrideUrlLoading and
 * onPageStarted run the same check, with done tested before cancel, so a match is caught whichever
 * of the two callbacks the WebView delivers. The finished flag makes sure only one of onDone or
 * onCancel is reported. BrowserInteractionFragment creates this client, receives its callbacks and
 * calls disable when it is destroyed.
 */
package de.rendavia.mticket.fragment.web.interaction;

import android.content.Context;
import android.graphics.Bitmap;
import android.webkit.WebView;

import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.common.UriHelper;
import de.rendavia.mticket.fragment.web.EosWebViewClient;

import java.net.URI;

public final class BrowserInteractionWebViewClient extends EosWebViewClient
{

    private final Context context;
    private final InteractionCallback listener;
    private final URI doneUri;
    private final URI cancelUri;
    /**
     * Set by the first done or cancel match, or by disable; once true, matching URLs are still
     * stopped, but the listener is not called again.
     */
    private boolean finished = false;

    public BrowserInteractionWebViewClient(Context context, String doneUrl,
                                           String cancelUrl, InteractionCallback listener)
    {
        super(context);
        this.context = context;
        doneUri = UriHelper.toUri(doneUrl);
        cancelUri = UriHelper.toUri(cancelUrl);
        this.listener = listener;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String strUrl)
    {

        LogCat.v("BrowserInteractionWebViewClient", "shouldOverrideUrlLoading url=" + strUrl);

        final URI uri = UriHelper.toUri(strUrl);
        // The done URL is tested first, so a URL that matches both done and cancel is reported as
        // done. Returning true in either branch keeps the WebView from loading the URL itself.
        if (UriHelper.isSameOrigin(doneUri, uri))
        {
            handleDoneUrl(view, uri);
            return true;
        }
        else if (UriHelper.isSameOrigin(cancelUri, uri))
        {
            handleCancelUrl(view);
            return true;
        }
        else
        {
            return super.shouldOverrideUrlLoading(view, strUrl);
        }
    }

    @Override
    public final void onPageStarted(final WebView view, final String url,
                                    final Bitmap favicon)
    {

        LogCat.v("BrowserInteractionWebViewClient", "onPageStarted current url= " + url);
        LogCat.v("BrowserInteractionWebViewClient", "onPageStarted done url=" + doneUri);
        LogCat.v("BrowserInteractionWebViewClient", "onPageStarted cancel url=" + cancelUri);

        URI uri = UriHelper.toUri(url);
        if (UriHelper.isSameOrigin(doneUri, uri))
        {
            handleDoneUrl(view, uri);
        }
        else if (UriHelper.isSameOrigin(cancelUri, uri))
        {
            handleCancelUrl(view);
        }
        else
        {
            // Only URLs that match neither target reach the base client's page-start handling.
            super.onPageStarted(view, url, favicon);
        }
    }

    private void handleDoneUrl(WebView view, URI doneUri)
    {

        view.stopLoading();
        if (!finished)
        {
            finished = true;
            listener.onDone(doneUri);
        }
    }

    private void handleCancelUrl(WebView view)
    {

        view.stopLoading();
        if (!finished)
        {
            finished = true;
            listener.onCancel();
        }
    }

    /**
     * Lets the owner end the interaction early, so later loads of the done or cancel URL no longer
     * reach the listener.
     */
    public final void disable()
    {
        finished = true;
    }

    public interface InteractionCallback
    {

        /**
         * Called when the done url gets loaded.
         *
         * @param doneUri the done url
         */
        void onDone(URI doneUri);

        /**
         * Called when the cancel url gets loaded.
         */
        void onCancel();
    }
}
