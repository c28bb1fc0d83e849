/*
 * Hosts a web-based ticket purchase and reacts when PurchaseWebViewClient reports that the shop
 * reached its done or cancel page. Every page request carries a Device-Identifier header, chosen
 * by the backend's ticketing mode. The web client is created once and released in onDestroy. The
 * options menu offers a cancel action that follows the same path as a cancel page. Finishing a
 * purchase stops ticket sync, reports RESULT_OK, clears the maintenance cookies, notifies the
 * library facade and leaves the fragment; cancelling only clears cookies and leaves.
 */
package de.rendavia.mticket.fragment.web.purchase;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.fragment.web.BaseWebFragment;
import de.rendavia.mticket.library.TickeosLibraryFacade;
import de.rendavia.mticket.monitor.SessionMonitor;
import de.rendavia.mticket.security.MaintenanceCookieStore;
import de.rendavia.mticket.security.TickeosCookieManager;
import de.rendavia.mticket.services.sync.tickets.TicketSyncService;
import de.rendavia.mticket.util.DeviceIdHelper;
import de.tickeos.mobile.android.R;

import java.util.Map;
import java.util.Objects;

public class BrowserPurchaseFragment extends BaseWebFragment implements PurchaseWebViewClient.PurchaseCallback
{
    private PurchaseWebViewClient webClient;

    /**
     * <b>WARNING</b>: Never use this constructor since this class gets instantiated only
     * by the system, e.g. after changing the orientation. Instead use a variant
     * specifying the url and the headline.
     */
    public BrowserPurchaseFragment()
    {
        // no-op
    }

    /**
     * @param url      the url to open (can't be null!)
     * @param headline the headline of the fragment
     * @throws NullPointerException if {@code url} null
     */
    public BrowserPurchaseFragment(String url, String headline)
    {
        super(url, headline);
        // The null check comes after the super call, so the base class has already received url
        // when a null value is rejected.
        Objects.requireNonNull(url, "url");
        this.initArguments().putBoolean("zoom_enabled", false);
    }

    @Override
    protected final Map<String, String> getExtraHeaders()
    {
        final Map<String, String> headers = super.getExtraHeaders();

        // With secure ticketing, the header carries the session monitor's current id, and stays
        // null when no session is active. Otherwise it carries the hashed device id, whatever the
        // session state.
        String identifier = null;
        if (BackendManager.getActiveBackend().hasSecureTicketing())
        {
            SessionMonitor sessionMonitor = SessionMonitor.getInstance(getContext());
            if (sessionMonitor.isActive())
            {
                identifier = sessionMonitor.getCurrentId();
            }
        }
        else
        {
            identifier = DeviceIdHelper.getHashedDeviceId(getContext());
        }

        headers.put("Device-Identifier", identifier);

        LogCat.v("BrowserPurchaseFragment", "getAdditionalHttpHeaders() headers=" + headers);
        return headers;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroy()
    {
        // Releasing drops the client's references to this fragment and to its context.
        if (webClient != null)
        {
            webClient.release();
        }
        super.onDestroy();
    }

    @Override
    protected final WebViewClient createWebViewClient()
    {
        // Created lazily and then reused, so repeated calls give the WebView the same client and
        // keep its handled flag.
        if (webClient == null)
        {
            webClient = new PurchaseWebViewClient(getLifecycleActivity(), this);
            webClient.setErrorListener(this);
        }
        return webClient;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.browser_purchase, menu);
        // The info item is removed from the menu that was just inflated, which hides it on this
        // screen.
        menu.removeItem(R.id.tickeos_main_menu_info);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.action_cancel)
        {
            onPurchaseCancel();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onPurchaseDone()
    {
        // Sync is stopped before the result goes out. The back stack is popped last, after the
        // cookies are cleared and the library is told the purchase finished.
        TicketSyncService.stop(mActivity);
        deliverResult(Activity.RESULT_OK, null);
        TickeosCookieManager.getInstance(MaintenanceCookieStore.getInstance()).clearAllCookies();
        TickeosLibraryFacade.notifyPurchaseFinished(true, false);
        getEosFragmentManager().popBackStack();
    }

    @Override
    public final void onPurchaseCancel()
    {
        // Unlike a finished purchase, cancelling delivers no result to the caller.
        TickeosCookieManager.getInstance(MaintenanceCookieStore.getInstance()).clearAllCookies();

        getEosFragmentManager().popBackStack();
    }

    @Override
    public boolean onBackPressed()
    {
        // A back press is consumed only when goBackIfPossible returns true; otherwise the caller
        // handles it.
        return goBackIfPossible();
    }

    @Override
    public boolean isAuthenticationRequired()
    {
        return false;
    }
}
