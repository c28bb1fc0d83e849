package de.rendavia.mticket.imagecache;

import android.graphics.drawable.Drawable;

import de.rendavia.mticket.request.AsyncHttpRequest;
import de.rendavia.mticket.request.ErrorListener;
import de.rendavia.request.async.Result2;
import de.rendavia.callback.Callbacks;

import java.util.Iterator;

/**
 * Finishes a DrawableCache download: stores the result and notifies every registered listener.
 */
final class DrawableLoadRequest extends AsyncHttpRequest {
    final DrawableCache owner;
    final String key;

    DrawableLoadRequest(DrawableCache cache, String str) {
        super((Callbacks.AuthFailureListener) null, (ErrorListener) null);
        this.owner = cache;
        this.key = str;
    }

    @Override
    protected final void onSuccess(Object obj) {
        Drawable drawable = (Drawable) obj;
        // A body that decodes to no drawable is taken as a failed load: the entry stays cleared
        // for a later retry and no listener is told.
        if (drawable == null) {
            return;
        }
        // Replaces the loading marker so later getDrawable calls return this drawable.
        this.owner.cache.put(this.key, drawable);
        Iterator<DrawableCache.DrawableCacheListener> it = this.owner.listeners.iterator();
        while (it.hasNext()) {
            it.next().onDrawableLoaded();
        }
    }

    @Override
    protected final void onResponseReceived(Result2 result2) {
        // Clears the entry as soon as a response arrives, so a failed load is retried on the next
        // getDrawable call and a successful one is put back in onSuccess.
        this.owner.cache.remove(this.key);
        super.onResponseReceived(result2);
    }
}
