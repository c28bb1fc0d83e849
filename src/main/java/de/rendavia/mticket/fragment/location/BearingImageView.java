/*
 * Rotates and scales its drawable through an image matrix. Each constructor switches the view to
 * matrix scaling, setBearing stores an angle and rebuilds the matrix, and onLayout rebuilds it
 * when the size changes, because updateMatrix does nothing while the view has no size or no
 * drawable.
 */
package de.rendavia.mticket.fragment.location;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * ImageView subclass that rotates the drawable by a given angle.
 */
public class BearingImageView extends AppCompatImageView {

    private Matrix imageMatrix = new Matrix();
    /**
     * Holds the bearing as passed to setBearing; it is converted from radians to degrees only when
     * the matrix is built.
     */
    private float rotation;

    public BearingImageView(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
    }

    public BearingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
    }

    public BearingImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setScaleType(ScaleType.MATRIX);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The view size is only known after layout
        if (changed) {
            updateMatrix();
        }
    }

    private static float normalizeAngle(float bearing) {
        // Adding 720 keeps the remainder non-negative for angles down to -720 degrees; for example
        // -π/2 gives -90, then 630 % 360 = 270.
        return (720 + (float) Math.toDegrees(bearing)) % 360;
    }

    public final void setBearing(float bearing) {
        this.rotation = bearing;
        updateMatrix();
    }

    private void updateMatrix() {
        final int viewHeight = getHeight(), viewWidth = getWidth();
        if (viewWidth > 0 && viewHeight > 0) {
            final Matrix matrix = imageMatrix;
            final Drawable drawable = getDrawable();
            if (drawable == null) {
                return;
            }
            final int intriWidth = drawable.getIntrinsicWidth(), intriHeight = drawable.getIntrinsicHeight();

            // The rotation pivots on the drawable's centre in the drawable's own pixels, using
            // integer halves of its intrinsic size.
            matrix.setRotate(normalizeAngle(rotation), intriWidth / 2, intriHeight / 2);

            // The longer drawable side is fitted into the shorter view side; a 50x40 drawable in a
            // 200x100 view gets a scale of 100 / 50 = 2.
            final float scale = Math.min((float) viewWidth, (float) viewHeight)
                    / Math.max((float) intriWidth, (float) intriHeight);
            matrix.postScale(scale, scale);

            setImageMatrix(matrix);
        }
    }
}
