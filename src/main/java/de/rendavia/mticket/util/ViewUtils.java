/*
 * Static helpers for views: a synthetic tap, moving an EditText cursor, hiding the keyboard,
 * scrolling to an error field, reading theme attributes, decoding base64 images and converting dp
 * to px. Theme reads go through getAppThemeResId. It resolves the active backend's theme name to a
 * style id and falls back to "ThemeDefault".
 */
package de.rendavia.mticket.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ScrollView;

import androidx.annotation.AttrRes;
import androidx.annotation.NonNull;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.view.FieldHandler;
import de.rendavia.mticket.view.LayoutFieldView;
import de.tickeos.mobile.android.R;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public final class ViewUtils {

    /**
     * new Handler() binds to the calling thread's Looper, so this must be called from such a
     * thread. The events are dispatched on a later pass of that queue.
     */
    public static void simulateTouch(final View view) {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Both events use the current uptime as down time and event time, at coordinates
                // 0,0 with no meta state.
                MotionEvent motionEvent = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0);
                MotionEvent motionEvent2 = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0);
                view.dispatchTouchEvent(motionEvent);
                view.dispatchTouchEvent(motionEvent2);

                // Recycled only after both dispatches, since a recycled event must not be used
                // again.
                motionEvent.recycle();
                motionEvent2.recycle();
            }
        }, 0);
    }

    /**
     * Both runnables go to the same queue with zero delay, so the simulated touch runs first. The
     * selection below then replaces whatever cursor position the touch set.
     */
    public static void moveCursorToEnd(final EditText editText) {
        simulateTouch(editText);

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // For the text "abc" the cursor is placed at 3.
                editText.setSelection(editText.getText().length());
            }
        }, 0);
    }

    public static void hideSoftKeyboard(final Activity activity) {
        if (activity == null) {
            return;
        }

        View view = activity.getCurrentFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

        if (view != null && imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void scrollToErrorField(final FieldHandler formFieldsHandler, final ScrollView scrollView) {

        LogCat.v("EosViewUtils", "scrollToErrorField");

        final LayoutFieldView firstErrorField = formFieldsHandler.findFocusedField();

        if (firstErrorField != null) {

            LogCat.v("EosViewUtils", "scrollToErrorField firstErrorField=" + firstErrorField);

            // The scroll target is the field's bottom within its block plus the heights of all
            // earlier blocks. For example, bottom 120 in block 2, after blocks of 300 and 200,
            // gives y = 620.
            int height = firstErrorField.getBottom();
            final int index = formFieldsHandler.getBlockIndex(firstErrorField);
            for (int i = 0; i < index; i++) {
                height += formFieldsHandler.getBlock(i).getHeight();
            }

            LogCat.v("EosViewUtils", "scrollToErrorField height: " + height);

            scrollView.scrollTo(0, height);
        } else {
            LogCat.d("EosViewUtils", "but no Error Field Found!");
        }
    }

    /**
     * Returns 0 both when the attribute has no color and when reading it throws.
     */
    public static int getThemeColor(@NonNull final Context context, @AttrRes final int resId) {
        TypedArray attr = obtainThemeAttributes(context, resId);
        try {
            return attr.getColor(0, 0);
        } catch (Exception e) {
            final String resName = context.getResources().getResourceName(resId);
            new StringBuilder()
                    .append("getThemeColor() error at attr_name: ").append(resName)
                    .append(" (id: ").append(resId).append(')');
            return 0;
        } finally {
            // Recycled in finally, so the TypedArray is returned whether the read succeeds or
            // fails.
            attr.recycle();
        }
    }

    public static int getThemeResourceId(@NonNull final Context context, @AttrRes final int resId) {
        TypedArray attr = obtainThemeAttributes(context, resId);
        try {
            return attr.getResourceId(0, 0);
        } catch (Exception e) {
            final String resName = context.getResources().getResourceName(resId);
            new StringBuilder()
                    .append("getThemeDrawable() error at attr_name: ").append(resName)
                    .append(" (id: ").append(resId).append(')');
            return 0;
        } finally {
            attr.recycle();
        }
    }

    /**
     * Reads the attribute from the backend's theme style resolved by getAppThemeResId.
     */
    private static TypedArray obtainThemeAttributes(@NonNull final Context context, final int attrId) {
        final int themeId = getAppThemeResId(context);
        final int[] attrs = new int[]{attrId};
        return context.getTheme().obtainStyledAttributes(themeId, attrs);
    }

    /**
     * Any exception while decoding or building the drawable is logged, and the fallback drawable
     * is returned instead.
     */
    public static Drawable loadBase64Drawable(final Context context, final String base64String) {
        ByteArrayInputStream imageStream = null;
        BitmapDrawable drawable;
        try {
            final byte[] bytes = Base64.decode(base64String, Base64.DEFAULT);
            imageStream = new ByteArrayInputStream(bytes);
            drawable = new BitmapDrawable(context.getResources(), imageStream);
        } catch (Exception e) {
            LogCat.stackTrace("EosViewUtils", e.getMessage(), e);
            drawable = (BitmapDrawable) context.getResources().getDrawable(R.drawable.fallback_pixel);
        } finally {
            if (imageStream != null)
                try {
                    imageStream.close();
                } catch (IOException e) {
                    LogCat.e("EosViewUtils", e.getMessage());
                }
        }
        return drawable;
    }

    /**
     * returns a dp value represented as a pixel value
     *
     * @param dp the dp value to convert
     * @return the dp value represented in pixel
     */
    public static int dpToPx(final int dp) {
        // Uses the system display density, not a Context's. For example, density 1.5 and 3 dp
        // gives 4.5, which the cast truncates to 4 px.
        final float factor = Resources.getSystem().getDisplayMetrics().density;
        return (int) (dp * factor);
    }

    /**
     * Throws a RuntimeException when neither the backend's theme nor "ThemeDefault" resolves to a
     * style.
     */
    public static int getAppThemeResId(final Context context) {
        final String backendTheme = BackendManager.getActiveBackend().getAppTheme();
        int returnTheme = getStyleResId(context, backendTheme);

        // if backendTheme is not available, choose the current default instead.
        if (returnTheme == 0) {
            returnTheme = getStyleResId(context, "ThemeDefault");

            if (returnTheme == 0) {
                throw new RuntimeException("No machting Theme found. Even a default Theme is not available.");
            }
        }

        return returnTheme;
    }

    private static int getStyleResId(final Context context, final String style) {
        final String packageName = ResourceUtils.getResourcePackageName(context.getResources());
        // getIdentifier returns 0 when no style with that name exists, which triggers the fallback
        // above.
        return context.getResources().getIdentifier(style, "style", packageName);
    }
}
