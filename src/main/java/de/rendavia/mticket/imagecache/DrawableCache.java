/*
 * Caches drawables downloaded from URLs in an LRU map of 128 entries and tells listeners when a
 * download has been stored. An entry holds a drawable, the loading marker or the failed marker.
 * getDrawable returns a drawable only when one is cached; otherwise it returns null and starts a
 * download if the URL has no entry. Listeners are not told which URL finished, so they call
 * getDrawable again.
 */
package de.rendavia.mticket.imagecache;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.annotation.MainThread;
import androidx.collection.LruCache;

import de.rendavia.mticket.common.LogCat;

import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public final class DrawableCache {
    private static DrawableCache instance;
    // stored in the cache while a download is running or after the URL could not be parsed
    private static final Object loadingMarker = new Object();
    private static final Object failedMarker = new Object();
    final ArrayList<DrawableCacheListener> listeners = new ArrayList<>();
    final LruCache<String, Object> cache = new LruCache<>(128);
    private final Context appContext;

    public interface DrawableCacheListener {
        void onDrawableLoaded();
    }

    @MainThread
    private DrawableCache(Context context) {
        this.appContext = context;
    }

    @MainThread
    public static void init(Context context) {
        // init must run before getInstance, which otherwise returns null; a later init replaces
        // the instance, its cache and its listeners.
        instance = new DrawableCache(new WeakReference<>(context).get());
    }

    @MainThread
    public static DrawableCache getInstance() {
        return instance;
    }

    @MainThread
    public final void addListener(DrawableCacheListener listener) {
        this.listeners.add(listener);
    }

    @MainThread
    public final void removeListener(DrawableCacheListener listener) {
        this.listeners.remove(listener);
    }

    @MainThread
    public final Drawable getDrawable(String url) {
        Object value = this.cache.get(url);
        if (value == loadingMarker || value == failedMarker) {
            return null;
        }
        if (value != null) {
            return (Drawable) value;
        }
        // Marked before the request starts, so a repeat call for the same URL during the download
        // returns null instead of starting a second one.
        this.cache.put(url, loadingMarker);
        URL requestURL = null;
        try {
            requestURL = new URL(url);
        } catch (MalformedURLException e) {
            LogCat.stackTrace("UrlDrawableCache", e);
            // A malformed URL stays marked as failed, so getDrawable returns null for it until the
            // LRU evicts the entry.
            this.cache.put(url, failedMarker);
        }
        if (requestURL != null) {
            DrawableDecodeRequest decodeRequest = new DrawableDecodeRequest(this, this.appContext, requestURL, url);
            new DrawableLoadRequest(this, url).execute(decodeRequest);
            return null;
        }
        return null;
    }
}
