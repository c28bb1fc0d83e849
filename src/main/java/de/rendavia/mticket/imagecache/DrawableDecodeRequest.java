/*
 * Decodes the body of an HTTP GET into a Drawable, which DrawableLoadRequest then stores under the
 * same URL key.
 */
package de.rendavia.mticket.imagecache;

import android.content.Context;
import android.graphics.drawable.Drawable;

import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.request.SimpleGetRequest;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

final class DrawableDecodeRequest extends SimpleGetRequest {
    final DrawableCache owner;
    final String key;

    DrawableDecodeRequest(DrawableCache cache, Context context, URL url, String str) {
        super(context, url);
        this.owner = cache;
        this.key = str;
    }

    @Override
    protected final Object readStream(InputStream stream) throws IOException {
        return decodeDrawable(stream);
    }

    private Drawable decodeDrawable(InputStream stream) throws IOException {
        // A body that cannot be decoded yields null; a failed close is only logged, and the
        // drawable is still returned.
        Drawable drawable = Drawable.createFromStream(stream, this.key);
        try {
            stream.close();
        } catch (IOException exc) {
            LogCat.e("BaseHttpRequest", "IOException: " + exc.getMessage());
        }
        return drawable;
    }
}
