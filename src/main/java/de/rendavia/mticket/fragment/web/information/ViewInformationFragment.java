package de.rendavia.mticket.fragment.web.information;

import android.webkit.WebViewClient;

import de.rendavia.mticket.fragment.web.BaseWebFragment;
import de.rendavia.mticket.fragment.web.EosWebViewClient;

public class ViewInformationFragment extends BaseWebFragment
{
    private EosWebViewClient client;

    /**
     * <b>WARNING</b>: Never use this constructor since this class gets instantiated only
     * by the system, e.g. after changing the orientation. Instead use a variant
     * specifying the url and the headline.
     *
     * @see BaseWebFragment
     */
    public ViewInformationFragment()
    {
        // no-op
    }

    /**
     * See {@link BaseWebFragment#BaseWebFragment(String, String)}.
     */
    public ViewInformationFragment(String url, String headline)
    {
        super(url, headline);
    }

    /**
     * See {@link BaseWebFragment#BaseWebFragment(String, String, boolean, boolean)}.
     * The last argument is ignored.
     */
    public ViewInformationFragment(String url, String headline, byte ignored)
    {
        // Both boolean flags of the base constructor are set to true; the byte argument only tells
        // this overload apart from the two-argument one.
        super(url, headline, true, true);
    }

    @Override
    protected final WebViewClient createWebViewClient()
    {
        // The client is built once and reused, so repeated calls return the same instance with its
        // error listener already set.
        if (null == client)
        {
            client = new EosWebViewClient(getLifecycleActivity());
            client.setErrorListener(this);
        }
        return client;
    }

    @Override
    protected void setupNavigation()
    {
        super.setupNavigation();
        getNavigationController().setTitle((CharSequence) getHeadline());
    }

    @Override
    public boolean isAuthenticationRequired()
    {
        // Information pages never require a login.
        return false;
    }
}
