/*
 * Drawing helpers for density conversion, colour parsing, turning a drawable into a bitmap and
 * recolouring pixels that match one exact value.
 */
package de.rendavia.mticket.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public final class GraphicUtils {
    public static int dpToPx(float dp, Context context) {
        // Adding 0.5 before the cast rounds positive results to the nearest pixel, e.g. 3 dp at
        // density 1.5 gives 4.5 + 0.5 = 5 px.
        return (int) ((dp * context.getResources().getDisplayMetrics().density) + 0.5f);
    }

    public static int parseColor(String colorString) {
        int color = 0;
        if (colorString != null) {
            if (!colorString.startsWith("#")) {
                colorString = "#" + colorString;
            }
            try {
                color = Color.parseColor(colorString);
            } catch (Exception exc) {
                LogCat.stackTrace("GraphicUtils", "Parsing color: " + colorString + " failed!", exc);
            }
        }
        // 0 is returned for null or unparsable input and also for a colour whose value is 0, so
        // callers cannot tell these apart.
        return color;
    }

    public static Bitmap toBitmap(Drawable d) {
        if (d instanceof BitmapDrawable) {
            // Returns the drawable's own bitmap; any other drawable is drawn at its intrinsic size
            // into a new ARGB_8888 bitmap.
            return ((BitmapDrawable) d).getBitmap();
        }
        Bitmap bitmap = Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        d.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        d.draw(canvas);
        return bitmap;
    }

    public static Bitmap replaceBlackPixels(Bitmap bitmap, int replacingColor) {
        // Works on a mutable copy, so the input bitmap is left unchanged; only pixels exactly
        // equal to the constant are replaced.
        Bitmap newBitmap = bitmap.copy(bitmap.getConfig(), true);
        int[] pixels = new int[newBitmap.getHeight() * newBitmap.getWidth()];
        newBitmap.getPixels(pixels, 0, newBitmap.getWidth(), 0, 0, newBitmap.getWidth(), newBitmap.getHeight());
        for (int i = 0; i < pixels.length; i++) {
            if (pixels[i] == -16777216) {
                pixels[i] = replacingColor;
            }
        }
        newBitmap.setPixels(pixels, 0, newBitmap.getWidth(), 0, 0, newBitmap.getWidth(), newBitmap.getHeight());
        return newBitmap;
    }
}
