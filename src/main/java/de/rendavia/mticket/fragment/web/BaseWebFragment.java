package de.rendavia.mticket.fragment.web;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;

import de.rendavia.callback.Callbacks;
import de.rendavia.mticket.BaseFragment;
import de.rendavia.mticket.TickeosActivity;
import de.rendavia.mticket.request.HttpResponseStatus;

import java.util.HashMap;
import java.util.Map;

/**
 * Base class of the screens that show a web page: the url and the headline are kept in the
 * arguments, so a fragment recreated by the system (through its no-argument constructor) shows
 * the same page. Subclasses supply the {@link WebViewClient} that watches the loaded urls.
 */
public abstract class BaseWebFragment extends BaseFragment implements Callbacks.ResponseListener,
        TickeosActivity.OnBackPressedListener
{
    /**
     * Argument keys; renaming one stops a recreated fragment from finding the values its previous
     * instance stored.
     */
    private static final String ARG_URL = "url";
    private static final String ARG_HEADLINE = "headline";
    private static final String ARG_ZOOM_ENABLED = "zoom_enabled";
    private static final String ARG_JAVASCRIPT_ENABLED = "javascript_enabled";

    private WebView webView;

    /**
     * <b>WARNING</b>: Never use this constructor directly, it is only there for the system, which
     * restores the url and the headline from the arguments.
     */
    public BaseWebFragment()
    {
        // no-op
    }

    /**
     * Same as {@link #BaseWebFragment(String, String, boolean, boolean)} with zoom and JavaScript
     * enabled.
     */
    public BaseWebFragment(String url, String headline)
    {
        this(url, headline, true, true);
    }

    /**
     * @param url               the url to open
     * @param headline          the headline of the fragment
     * @param zoomEnabled       whether the page may be zoomed
     * @param javaScriptEnabled whether the page may run JavaScript
     */
    public BaseWebFragment(String url, String headline, boolean zoomEnabled, boolean javaScriptEnabled)
    {
        // Everything goes into the arguments, none of it into fields, because the no-argument
        // constructor sets nothing.
        Bundle args = initArguments();
        args.putString(ARG_URL, url);
        args.putString(ARG_HEADLINE, headline);
        args.putBoolean(ARG_ZOOM_ENABLED, zoomEnabled);
        args.putBoolean(ARG_JAVASCRIPT_ENABLED, javaScriptEnabled);
    }

    /**
     * @return the client of the web view; called once per created view
     */
    protected abstract WebViewClient createWebViewClient();

    /**
     * @return the headers sent with the first request of the page; subclasses may add to the map
     */
    protected Map<String, String> getExtraHeaders()
    {
        return new HashMap<>();
    }

    public String getHeadline()
    {
        return initArguments().getString(ARG_HEADLINE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Bundle args = initArguments();
        webView = new WebView(inflater.getContext());
        WebSettings settings = webView.getSettings();
        // The default true matches the two-argument constructor, so missing keys behave like the
        // plain case.
        settings.setJavaScriptEnabled(args.getBoolean(ARG_JAVASCRIPT_ENABLED, true));
        settings.setDomStorageEnabled(true);
        boolean zoomEnabled = args.getBoolean(ARG_ZOOM_ENABLED, true);
        settings.setSupportZoom(zoomEnabled);
        settings.setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom stays usable while the on-screen zoom buttons stay hidden.
        settings.setDisplayZoomControls(false);
        // A new client for each view, because the previous view was destroyed in onDestroyView.
        webView.setWebViewClient(createWebViewClient());

        // A recreated screen continues on the page it showed, not on the first url.
        if (savedInstanceState == null || webView.restoreState(savedInstanceState) == null)
        {
            // Reached on first creation, and also when the saved bundle holds no web view state
            // (restoreState then returns null).
            String url = args.getString(ARG_URL);
            if (url != null)
            {
                // The extra headers go only with this first request, not with later navigation
                // inside the page.
                webView.loadUrl(url, getExtraHeaders());
            }
        }
        return webView;
    }

    @Override
    protected void setupNavigation()
    {
        super.setupNavigation();
        String headline = getHeadline();
        if (headline != null)
        {
            getNavigationController().setTitle(headline);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Registered only while resumed, so a fragment under another screen does not take the back
        // press.
        mActivity.setLocalOnBackPressedListener(this);
    }

    @Override
    public void onPause()
    {
        // Removed before super.onPause so that back presses are not routed to a pausing fragment.
        mActivity.unsetLocalOnBackPressedListener(this);
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The view can be gone while the fragment still saves state, for example when it sits on
        // the back stack.
        if (webView != null)
        {
            webView.saveState(outState);
        }
    }

    @Override
    public void onDestroyView()
    {
        if (webView != null)
        {
            // Loading is stopped before destroy, and the field is cleared so that later saveState
            // or goBack calls find no view.
            webView.stopLoading();
            webView.destroy();
            webView = null;
        }
        super.onDestroyView();
    }

    /**
     * Goes back in the history of the page.
     *
     * @return true if there was a page to go back to
     */
    protected boolean goBackIfPossible()
    {
        if (webView != null && webView.canGoBack())
        {
            webView.goBack();
            return true;
        }
        return false;
    }

    /**
     * Closes the screen.
     */
    protected void exitFragment()
    {
        getEosFragmentManager().popBackStack();
    }

    /**
     * Goes back in the page's history, or closes the screen at its first page.
     *
     * @return always true, the back press is consumed
     */
    @Override
    public boolean onBackPressed()
    {
        if (!goBackIfPossible())
        {
            exitFragment();
        }
        // Consumed in both branches, so the activity never handles back itself while this screen
        // is resumed.
        return true;
    }

    /**
     * A page that failed to load is reported like a failed request.
     */
    @Override
    public void onResponse(HttpResponseStatus status)
    {
        onError(status);
    }
}
