package de.rendavia.mticket;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;

import androidx.fragment.app.Fragment;

import de.rendavia.mticket.backend.BackendManager;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Central registry for all pending browser requests. It keeps track of all
 * created calls, can determine which Fragment started the call and provide
 * callback intents for the backend.
 */

public class FragmentRequestRegistry {

    private static final String REQUEST_CODE_KEY = FragmentRequestRegistry.class.getName() + ".REQUEST_CODE";
    private static final String REQUESTS_KEY = FragmentRequestRegistry.class.getName() + ".REQUESTS";
    /**
     * Static, so keys stay unique across registry instances in the process; restoreState
     * overwrites it with the saved value.
     */
    private static int requestCounter = 0;
    private final Context context;
    private final Map<String, PendingRequest> pendingRequests = new HashMap<>();
    private final FragmentNavigator fragmentNavigator;

    public FragmentRequestRegistry(Context context, FragmentNavigator fragmentNavigator) {
        this.context = context;
        this.fragmentNavigator = fragmentNavigator;
    }

    public static boolean hasState(Bundle outState) {
        return outState.containsKey(REQUEST_CODE_KEY);
    }

    public final void restoreState(Bundle savedInstanceState) {
        // Keeps the current counter when the saved state has none, so keys issued later do not
        // repeat earlier ones.
        requestCounter = savedInstanceState.getInt(REQUEST_CODE_KEY, requestCounter);
        pendingRequests.clear();
        final int count = savedInstanceState.getInt(REQUESTS_KEY + ".count");
        for (int i = 0; i < count; ++i) {
            final PendingRequest p;
            final Fragment fragment = fragmentNavigator.restoreFragment(savedInstanceState, REQUESTS_KEY + '.' + i + ".FRAGMENT");
            // Requests whose fragment cannot be restored are dropped, so restored entries may be
            // fewer than the saved count.
            if (fragment != null) {
                final int requestCode = savedInstanceState.getInt(REQUESTS_KEY + '.' + i + '.' + "REQUEST_CODE");
                final Parcelable data = savedInstanceState.getParcelable(REQUESTS_KEY + '.' + i + '.' + "DATA");
                p = new PendingRequest(fragment, requestCode, data);
            } else {
                p = null;
            }
            if (p != null) {
                final String key = savedInstanceState.getString(REQUESTS_KEY + ".key." + i);
                pendingRequests.put(key, p);
            }
        }
    }

    public final void saveState(Bundle outState) {
        outState.putInt(REQUEST_CODE_KEY, requestCounter);
        // Saved entries are numbered densely from 0 by valid, so gaps left by released or detached
        // fragments do not break restoreState.
        int valid = 0;
        for (Map.Entry<String, PendingRequest> p : pendingRequests.entrySet()) {
            final PendingRequest pr = p.getValue();
            boolean keep = false;
            final Fragment fragment = pr.fragment.get();
            // The fragment is held weakly; entries whose fragment was collected or is no longer
            // added are not saved.
            if ((fragment != null) && fragment.isAdded()) {
                fragmentNavigator.saveFragment(outState, REQUESTS_KEY + '.' + valid + ".FRAGMENT", fragment);
                outState.putInt(REQUESTS_KEY + '.' + valid + '.' + "REQUEST_CODE", pr.requestCode);
                outState.putParcelable(REQUESTS_KEY + '.' + valid + '.' + "DATA", pr.data);
                keep = true;
            }
            if (keep) {
                // we saved the request, now we save the request key as well
                outState.putString(REQUESTS_KEY + ".key." + valid, p.getKey());
                ++valid;
            }
        }
        outState.putInt(REQUESTS_KEY + ".count", valid);
    }

    /**
     * Register a {@link Fragment} and its result code for the provided callback
     * URI
     *
     * @param callbackUri the URI we got the {@link PendingRequest} from
     * @param fragment    the {@link Fragment} that the request originates from
     * @param requestCode the request code that the result shall be delivered to
     * @param data        additional data to store with the request
     */
    public final void register(final Uri callbackUri, final Fragment fragment, final int requestCode, final Parcelable data) {
        // A URI that fails the checks in extractKey gives a null key, which HashMap stores like
        // any other key.
        final String key = extractKey(context, callbackUri);
        final PendingRequest request = new PendingRequest(fragment, requestCode, data);
        pendingRequests.put(key, request);
    }

    /**
     * Search for a {@link PendingRequest} by the callback {@link Uri} that we
     * received when it was completed
     *
     * @param callbackUri the callback URI from the completed call
     * @return the previously stored {@link PendingRequest} or null
     */
    public final PendingRequest findRequest(final Uri callbackUri) {
        final String key = extractKey(context, callbackUri);
        return pendingRequests.get(key);
    }

    /**
     * Remove a pending request from the registry
     *
     * @param data the URI we received at the end of the called process
     */
    public final void handleResult(final Intent data) {
        if (data != null) {
            handleUri(data.getData());
        }
    }

    /**
     * Remove a pending request from the registry
     *
     * @param resultUri the URI we received at the end of the called process
     */
    public final void handleUri(final Uri resultUri) {
        final String key = extractKey(context, resultUri);
        removeRequest(key);
    }

    private void removeRequest(final String key) {
        pendingRequests.remove(key);
    }

    /**
     * We decide which result code to return to the original {@link Fragment}
     * depending on our callback URI.
     *
     * @param uri a callback URI
     * @return the {@code resultCode} we want to deliver to the
     * {@link FragmentNavigator}
     */
    public static int resultCodeFor(final Uri uri) {
        // Any host other than browser_done, including a null host, counts as a cancellation.
        if ("browser_done".equals(uri.getHost())) {
            return Activity.RESULT_OK;
        } else {
            return Activity.RESULT_CANCELED;
        }
    }

    private static String extractKey(final Context context, final Uri callbackUri) {
        if (callbackUri == null) {
            return null;
        }
        final String scheme = callbackUri.getScheme();
        // Accepts the scheme built by buildIntentUri, compared case-insensitively, or a plain
        // intent scheme.
        if ((scheme == null) || !((context.getPackageName().toLowerCase(Locale.GERMAN) + ".mobileshop").equals(scheme.toLowerCase(Locale.GERMAN)) || "intent".equals(scheme))) {
            return null;
        }
        final String host = callbackUri.getHost();
        if ((host == null) || (!"browser_done".equals(host) && !"browser_cancel".equals(host))) {
            return null;
        }
        final List<String> segments = callbackUri.getPathSegments();
        if ((segments == null) || (segments.size() != 1)) {
            return null;
        }
        return segments.get(0);
    }

    public final BrowserCallbackUris createCallbackUris() {
        // Pre-increment makes the first key "1"; both callbacks share the key so either one finds
        // the same pending request.
        final String key = Integer.toString(++requestCounter);
        final String completeCallback = buildIntentUri("browser_done", key) + "S.browser_fallback_url=" + buildFallbackUrl("browser_done", key) + ";end";
        final String cancelCallback = buildIntentUri("browser_cancel", key) + "S.browser_fallback_url=" + buildFallbackUrl("browser_cancel", key) + ";end";
        return new BrowserCallbackUris(Uri.parse(completeCallback), Uri.parse(cancelCallback));
    }

    /**
     * Create a fallback URL. It takes a URL of the active backend,
     * appends an "uri" and URL-encodes it
     */
    private String buildFallbackUrl(final String endPoint, final String key) {
        String enc = null;
        try {
            // The inner intent URI is encoded once and the whole fallback URL again, so the intent
            // URI is double-encoded inside the extra.
            enc = URLEncoder.encode(BackendManager.getActiveBackend().getFallbackBaseUrl() + "?uri=" + URLEncoder.encode(buildIntentUri(endPoint, key), "UTF-8") + "end", "UTF-8");
        } catch (UnsupportedEncodingException ignored) {
            // never happens
        }
        // Null only if UTF-8 is unsupported, which the Java platform guarantees it is not.
        return enc;
    }

    /**
     * Create the parental part of the intent uri (without the S.parameters)
     */
    private String buildIntentUri(final String endPoint, final String key) {
        final String scheme = context.getPackageName().toLowerCase(Locale.GERMAN) + ".mobileshop";
        return "intent://" + endPoint + "/" + key + "#Intent;scheme=" + scheme + ';';
    }

    /**
     * Holds information abouts pending requests.
     */
    public static final class PendingRequest {

        final WeakReference<Fragment> fragment;
        final int requestCode;
        final Parcelable data;

        public PendingRequest(final Fragment fragment, final int requestCode, final Parcelable data) {
            // Weak so that a pending browser call does not keep a removed fragment in memory.
            this.fragment = new WeakReference<>(fragment);
            this.requestCode = requestCode;
            this.data = data;
        }
    }

    /**
     * Holds callback Uris for the backend.
     */
    public final class BrowserCallbackUris {

        private Uri doneUri;
        private Uri cancelUri;

        /**
         * @param doneUri callback URI for a finished browser process
         * @param cancelUri callback URI for a cancelled browser process
         */
        public BrowserCallbackUris(Uri doneUri, Uri cancelUri) {
            this.doneUri = doneUri;
            this.cancelUri = cancelUri;
        }

        public final Uri getDoneUri() {
            return this.doneUri;
        }

        public final Uri getCancelUri() {
            return this.cancelUri;
        }

    }

}
