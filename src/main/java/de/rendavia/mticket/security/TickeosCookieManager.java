package de.rendavia.mticket.security;

import android.os.Build;
import android.util.Pair;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;

import com.sybelix.core.data.local.settings.Prefs;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.LogCat;

import java.io.IOException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Cookie manager that keeps its cookies in the cookie manager of the WebView.
 */
public final class TickeosCookieManager extends CookieManager {

    private static final String TAG = "TickeosCookieManager";

    /**
     * This is the only instance of this singleton.
     */
    private static TickeosCookieManager instance;

    /**
     * This will do the cookie handling inside the WebView class.
     */
    private android.webkit.CookieManager webkitManager;

    /**
     * Storage for the maintenance cookie.
     */
    private MaintenanceCookieStore cookieStore;

    /**
     * Creates a {@link TickeosCookieManager}.
     */
    private TickeosCookieManager(CookiePolicy policy, MaintenanceCookieStore cookieStore) {
        // Null store because cookies live in the WebView manager and getCookieStore is
        // unsupported.
        super(null, policy);
        webkitManager = android.webkit.CookieManager.getInstance();
        this.cookieStore = cookieStore;
    }

    /**
     * Get the only instance of this singleton.
     * TickeosCookieManager is always {@link java.net.CookiePolicy#ACCEPT_ALL}.
     *
     * @return The only instance of this singleton
     */
    public static final TickeosCookieManager getInstance(MaintenanceCookieStore cookieStore) {
        // The cookie store passed on later calls is ignored once the instance exists.
        if (instance == null) {
            instance = new TickeosCookieManager(CookiePolicy.ACCEPT_ALL, cookieStore);
        }
        return instance;
    }

    @Override
    public final void put(final URI uri, final Map<String, List<String>> responseHeaders) throws IOException {
        if (uri != null && responseHeaders != null) {
            final String url = uri.toString();
            for (final String headerKey : responseHeaders.keySet()) {
                // Only Set-Cookie headers are forwarded; each value is handed to the WebView
                // unparsed and other headers are ignored.
                if (headerKey != null && (headerKey.equalsIgnoreCase("Set-Cookie") || headerKey.equalsIgnoreCase("Set-Cookie2"))) {
                    final List<String> headerValues = responseHeaders.get(headerKey);

                    // A null value list for such a key would throw here.
                    for (final String headerValue : headerValues) {
                        webkitManager.setCookie(url, headerValue);
                    }
                }
            }
        }
    }

    @Override
    public final Map<String, List<String>> get(final URI uri, final Map<String, List<String>> requestHeaders) throws IOException {
        // Null uri fails with IllegalArgumentException, while put quietly ignores it.
        if (uri == null) {
            throw new IllegalArgumentException("Argument uri is null");
        }
        final Map<String, List<String>> headers = new HashMap<>();

        final String url = uri.toString();
        final String cookie = webkitManager.getCookie(url);
        if (cookie != null) {
            // The WebView string already joins all cookies for the url into one entry.
            headers.put("Cookie", Arrays.asList(cookie));
        }
        // The debug cookie is added after the WebView cookies and before the maintenance cookie,
        // which decides their order in the header list.
        if (Prefs.debugEnabled && Prefs.userName != null) {
            final ArrayList<String> alCookie = new ArrayList<>();
            if (headers.get("Cookie") != null) {
                alCookie.addAll(headers.get("Cookie"));
            }
            alCookie.add("XDEBUG_SESSION=" + Prefs.userName);
            headers.put("Cookie", alCookie);
        }

        // Goes through getCookie, so before MaintenanceCookieStore.init no maintenance cookie is
        // sent.
        final Pair<String, String> maintenanceCookie = cookieStore.getCookie();
        if(maintenanceCookie != null) {
            final ArrayList<String> alCookie = new ArrayList<>();
            if (headers.get("Cookie") != null) {
                alCookie.addAll(headers.get("Cookie"));
            }
             alCookie.add(maintenanceCookie.first + "=" + maintenanceCookie.second);
            headers.put("Cookie", alCookie);
        }

        return headers;
    }

    @Override
    public final CookieStore getCookieStore() {
        throw new UnsupportedOperationException();
    }

    /**
     * Get shop-id from webview cookie store.
     * At least one page must be loaded in webview before this method can succeed!
     *
     * @return The shop id or null if non set
     */
    public final String getShopId() {
        final String cookieString = webkitManager.getCookie("https://" + BackendManager.getActiveBackend().getHost());
        if (cookieString == null) {
            return null;
        }
        // Splitting on ";" leaves a leading space on every pair after the first, so the name is
        // trimmed before it is compared.
        final String[] cookies = cookieString.split(";");
        for (String cookie : cookies) {
            // A value containing "=" is cut at the first one, e.g. "shop=a=b" returns "a".
            final String[] cookiePair = cookie.split("=");
            if (cookiePair.length >= 2) {
                if ("shop".equals(cookiePair[0].trim())) {
                    return cookiePair[1];
                }
            }
        }
        return null;
    }

    /**
     * Deletes all cookies in WebView.
     */
    public final void clearAllCookies() {
        LogCat.v(TAG, "deleteAllCookies");

        // API 22 and newer clears asynchronously; the flush right after may run before removal
        // finishes.
        if (Build.VERSION.SDK_INT >= 22) {
            webkitManager.removeAllCookies(new ValueCallback() {
                // Empty on purpose
                @Override
                public final void onReceiveValue(final Object o) {
                }
            });
        }
        else {
            //noinspection deprecation
            webkitManager.removeAllCookie();
        }
        flushCookies();
    }

    /**
     * Ensures cookies are persisted in cookie store.
     */
    public final void flushCookies() {
        // API 21 is the lowest level where flush is used; older devices fall back to
        // CookieSyncManager.
        if (Build.VERSION.SDK_INT >= 21) {
            webkitManager.flush();
        }
        else {
            //noinspection deprecation
            CookieSyncManager.getInstance().sync();
        }
    }
}
