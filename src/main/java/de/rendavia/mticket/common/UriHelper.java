/*
 * Static URL helpers with no state of their own. toUri builds a java.net.URI whose host is
 * converted to ASCII form, and isSameOrigin compares two such URIs. parseQueryParams and
 * toQueryString convert between query strings and maps. formatUrl resolves a relative path against
 * the active backend, and lastPathSegment reads an Android Uri.
 */
package de.rendavia.mticket.common;

import android.net.Uri;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.backend.structure.Backend;

import java.io.UnsupportedEncodingException;
import java.net.IDN;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class UriHelper {
    /**
     * Returns null for null input or a URISyntaxException. Otherwise it rebuilds the URI from its
     * parts, and the multi-argument constructor re-quotes each component.
     */
    public static URI toUri(String url) {
        if (url == null) {
            return null;
        }
        try {
            URI uri = new URI(url);
            // The host is taken from java.net.URL rather than the parsed URI, then converted with
            // IDN, e.g. "bücher.de" becomes "xn--bcher-kva.de". A MalformedURLException from URL
            // parsing yields an empty host string.
            String host = IDN.toASCII(extractHost(url));
            return new URI(
                    uri.getScheme(),
                    uri.getUserInfo(),
                    host,
                    uri.getPort(),
                    uri.getPath(),
                    uri.getQuery(),
                    uri.getFragment()
            );
        } catch (URISyntaxException e) {
            LogCat.v("UriHelper", "URISyntaxException for url " + url + ": " + e.getMessage());
            return null;
        }
    }

    public static boolean isSameOrigin(URI uri1, URI uri2) {
        if (uri1 == null) {
            return uri2 == null;
        } else if (uri2 == null) {
            return false;
        }
        boolean sameHost = equalsIgnoreCaseNullSafe(uri1.getHost(), uri2.getHost());
        int port1 = effectivePort(uri1);
        int port2 = effectivePort(uri2);
        boolean samePort = port1 == port2;
        boolean sameScheme = equalsIgnoreCaseNullSafe(uri1.getScheme(), uri2.getScheme());
        String path1 = uri1.getPath();
        String path2 = uri2.getPath();
        boolean samePath = path1 == null ? path2 == null : path1.equals(path2);
        return sameHost && samePort && sameScheme && samePath;
    }

    private static boolean equalsIgnoreCaseNullSafe(String s1, String s2) {
        if (s1 == null) {
            return s2 == null;
        }
        return s1.equalsIgnoreCase(s2);
    }

    private static int effectivePort(URI uri) {
        int port = uri.getPort();
        // A port of -1 means none was given. Schemes other than http and https keep -1, so two
        // such URIs without ports compare equal on port.
        if (port == -1) {
            if ("https".equalsIgnoreCase(uri.getScheme())) {
                return 443;
            } else if ("http".equalsIgnoreCase(uri.getScheme())) {
                return 80;
            } else {
                return -1;
            }
        } else {
            return port;
        }
    }

    private static String extractHost(String url) {
        try {
            URL javaUrl = new URL(url);
            return javaUrl.getHost();
        } catch (MalformedURLException e) {
            return "";
        }
    }

    /**
     * Values are not URL-decoded. Pieces with exactly one "=" are kept, and a later duplicate key
     * overwrites an earlier one. Example: "a=1&b&c=x=y&d=" gives {a=1}, because split drops the
     * trailing empty value of "d=".
     */
    public static Map<String, String> parseQueryParams(String query) {
        Map<String, String> params = new HashMap<>();
        if (query != null && query.contains("=")) {
            String[] parts = query.split("&");
            for (String part : parts) {
                String[] keyValue = part.split("=");
                if (keyValue.length == 2) {
                    params.put(keyValue[0], keyValue[1]);
                }
            }
        }
        return params;
    }

    /**
     * Keys and values are form-encoded as UTF-8, so a space becomes "+". Pairs are joined with "&"
     * in the map's iteration order, and the empty initial prefix avoids a leading "&". Entries
     * with a null key or value are skipped with a warning.
     */
    public static String toQueryString(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        String prefix = "";
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (param.getKey() != null && param.getValue() != null) {
                try {
                    sb.append(prefix);
                    sb.append(URLEncoder.encode(param.getKey(), "UTF-8"));
                    sb.append("=");
                    sb.append(URLEncoder.encode(param.getValue(), "UTF-8"));
                    prefix = "&";
                } catch (UnsupportedEncodingException e) {
                    LogCat.stackTrace("UriHelper", e);
                }
            } else {
                LogCat.w("UriHelper", "convertMapToUrlEncodedParams found invalid entry key=" + param.getKey() + " value=" + param.getValue());
            }
        }
        return sb.toString();
    }

    public static String formatUrl(String url) {
        if (!url.contains("://")) {
            try {
                Backend backend = BackendManager.getActiveBackend();
                if (!"/".equals(backend.getHost().substring(backend.getHost().length() - 1)) && !"/".equals(url.substring(0, 1))) {
                    url = '/' + url;
                }
                return new URL(backend.getWebserviceProtocol(), backend.getHost(), url).toString();
            } catch (MalformedURLException e) {
                // After the log, the url is returned as it stands, possibly with the added leading
                // slash.
                LogCat.e("UriHelper", "MalformedURLException in UriHelper.formatUrl() url=" + url);
            }
        }
        return url;
    }

    /**
     * Uses the decoded path segments and expects at least one, since an empty list makes get(-1)
     * throw IndexOutOfBoundsException.
     */
    public static String lastPathSegment(Uri uri) {
        List<String> pathSegments = uri.getPathSegments();
        return pathSegments.get(pathSegments.size() - 1);
    }
}
