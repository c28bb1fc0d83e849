package de.rendavia.mticket.fragment.web.interaction;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebViewClient;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.backend.structure.Backend;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.fragment.web.BaseWebFragment;
import de.rendavia.mticket.session.SessionManager;
import de.rendavia.mticket.tracking.TrackerRegistry;
import de.tickeos.mobile.android.R;

import java.net.MalformedURLException;
import java.net.URI;
import java.util.Objects;

/**
 * Shows a web flow that ends when the done or cancel url loads. Its settings live in the arguments
 * bundle so they survive the system re-creating the fragment.
 */
public class BrowserInteractionFragment extends BaseWebFragment implements
        BrowserInteractionWebViewClient.InteractionCallback
{

    private BrowserInteractionWebViewClient webClient;
    private String trackingName = "";

    /**
     * This defines whether a login is needed or not for accessing fragment on default.
     *
     * @see #isAuthenticationRequired
     */
    private boolean authRequired = true;

    /**
     * <b>WARNING</b>: Never use this constructor since this class gets instantiated only
     * by the system, e.g. after changing the orientation. Instead use a variant
     * specifying the url and the headline.
     *
     * @see BaseWebFragment
     */
    public BrowserInteractionFragment()
    {
        // no-op
    }

    /**
     * @param url         the url to open (can't be null!)
     * @param doneUrl     the url to recognize a successful end of the browser interaction (can't be null!)
     * @param cancelUrl   the url to recognize a cancellation of the browser interaction
     * @param headline    the headline of the fragment
     * @param authRequired whether a login is needed or not
     * @throws NullPointerException if {@code url} or {@code doneUrl} are null
     */
    public BrowserInteractionFragment(String url, String doneUrl, String cancelUrl,
                                      String headline, boolean authRequired)
    {
        super(url, headline);
        Objects.requireNonNull(url, "url");
        Objects.requireNonNull(doneUrl, "doneUrl");
        // These values are stored in the arguments, not in fields, so they are still there after
        // re-creation through the no-argument constructor.
        initArguments().putString("done_url", doneUrl);
        initArguments().putString("cancel_url", cancelUrl);
        initArguments().putBoolean("auth_required", authRequired);
    }

    /**
     * @param trackingName Used for tracking and indicates the name under that this interaction should be tracked.
     * @see #BrowserInteractionFragment(String, String, String, String, boolean)
     */
    public BrowserInteractionFragment(String url, String doneUrl, String cancelUrl,
                                      String headline, String trackingName)
    {
        // This variant never requires a login and turns zoom off.
        this(url, doneUrl, cancelUrl, headline, false);
        // The tracking name is a plain field, so after re-creation by the system it is "" again
        // and no page event is sent.
        this.trackingName = trackingName;
        this.initArguments().putBoolean("zoom_enabled", false);
    }

    @Override
    public void onDestroy()
    {
        if (null != webClient)
        {
            // Marking the client finished stops any later done or cancel url from calling back
            // into this destroyed fragment.
            webClient.disable();
        }
        super.onDestroy();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // An empty tracking name means nothing is tracked.
        if (!trackingName.equals(""))
        {
            TrackerRegistry.getTracker().trackPageEvent(((Activity) getContext()), trackingName);
        }
    }

    @Override
    protected final WebViewClient createWebViewClient()
    {
        // The client is built once. The urls come from the arguments so they are correct after
        // re-creation too.
        if (null == webClient)
        {
            String doneUrl = getArguments().getString("done_url");
            String cancelUrl = getArguments().getString("cancel_url");
            webClient = new BrowserInteractionWebViewClient(getLifecycleActivity(), doneUrl, cancelUrl, this);
            webClient.setErrorListener(this);
        }
        return webClient;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Defaults to true when the argument is absent, which matches the field's initial value.
        authRequired = getArguments().getBoolean("auth_required", true);
    }

    @Override
    public boolean isAuthenticationRequired()
    {
        return authRequired;
    }

    @Override
    public final void onDone(URI doneUri)
    {
        try
        {
            Backend backend = BackendManager.getActiveBackend();

            if (backend.hasRegistrationUrl() &&
                    doneUri.toString().startsWith(RegistrationDoneUrlParser.buildUrl(backend.getRegistrationUrl(), backend.getRegistrationDoneUrl())))
            {

                final RegistrationDoneUrlParser parser = new RegistrationDoneUrlParser(doneUri.toString());

                String username = parser.getUsername();
                // An empty username is only logged and is still saved.
                if ("".equals(username))
                {
                    LogCat.w("BrowserInteractionFragment", "onBrowserInteractionDone: username not found in doneUri=" + doneUri);
                }

                SessionManager.saveUsername(mActivity, username);
                TrackerRegistry.getTracker().trackButtonEvent(getString(R.string.tickeos_tracking_browser_register_button_done));
            }

        }
        catch (MalformedURLException | RegistrationDoneUrlParser.UnexpectedDoneUrlException | RegistrationDoneUrlParser.UsernameMissingException e)
        {
            // Parse failures are logged only. The fragment is still closed and RESULT_OK is still
            // delivered.
            LogCat.stackTrace("BrowserInteractionFragment", e);
        }

        // The back stack is popped before the result is delivered.
        getEosFragmentManager().popBackStack();
        deliverResult(Activity.RESULT_OK, null);
    }

    @Override
    public final void onCancel()
    {
        // Cancelling closes the fragment without delivering a result.
        getEosFragmentManager().popBackStack();
    }
}
