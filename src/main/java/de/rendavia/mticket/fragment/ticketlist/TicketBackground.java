/*
 * Paints a soft shadow behind a ticket-shaped card: a rectangle inset by the shadow width with a
 * half-circle notch in its left edge at the content's vertical middle. The shape is filled into an
 * alpha-only bitmap, blurred with RenderScript's intrinsic blur, and drawn before the children.
 * The bitmap is rebuilt on each size change because the shape depends on width and height.
 */
package de.rendavia.mticket.fragment.ticketlist;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;

import de.tickeos.mobile.android.R;

/**
 * RelativeLayout that draws a blurred ticket-shaped shadow with a notch in its left edge.
 */

public class TicketBackground extends RelativeLayout {

  /**
   * Copied from shadowWidth; the blur intrinsic accepts radii from 1 to 25 only, so a wider shadow
   * leaves the radius unset.
   */
  private int blurRadius = 0;
  private int shadowWidth = 0;

  private Path shadowPath;
  private Bitmap shadowBitmap;
  private Canvas shadowCanvas;
  private final Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

  private int leftPadding = 0;
  private int rightPadding = 0;
  private int shadowBottom = 0;
  private int notchRadius;
  private int statusAreaHeight;

  public TicketBackground(Context context) {
    super(context);
    initialize();
  }

  public TicketBackground(Context c, @Nullable AttributeSet attrs) {
    super(c, attrs);

    // ViewGroups skip onDraw by default; this turns it on so the shadow bitmap gets painted.
    setWillNotDraw(false);

    // Set values from parameters.
    TypedArray typedArray = c.getTheme().obtainStyledAttributes(attrs, R.styleable.TicketBackground, 0, 0);
    try {
      // Dimensions arrive in pixels and are truncated to int; each is 1 px when its attribute is
      // absent.
      shadowWidth = (int) typedArray.getDimension(R.styleable.TicketBackground_cardShadowWidth, 1);
      shadowBottom = (int) typedArray.getDimension(R.styleable.TicketBackground_cardShadowBottom, 1);
      statusAreaHeight = (int) typedArray.getDimension(R.styleable.TicketBackground_statusAreaHeight, 1);
    } finally {
      typedArray.recycle();
    }

    initialize();
  }

  private void initialize() {
    // SRC_IN with black paints every covered pixel black while keeping its coverage.
    shadowPaint.setColorFilter(new PorterDuffColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN));
    shadowPaint.setAlpha(51); // 20% opacity
    setLayerType(View.LAYER_TYPE_SOFTWARE, null);

    leftPadding = rightPadding = shadowWidth;
    final float density = getContext().getResources().getDisplayMetrics().density;
    // At density 2 the 16.5 dp notch radius is 33 px.
    notchRadius = (int) (16.5f * density);
    blurRadius = shadowWidth;
    refreshShadow();
  }

  private void refreshShadow() {
    createShadowBitmap();
    buildShadowPath();
    blurShadow();
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    refreshShadow();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    if (shadowBitmap != null) {
      canvas.drawBitmap(shadowBitmap, 0, 0, null);
    }
  }

  private void createShadowBitmap() {
    final int width = getWidth();
    final int height = getHeight();
    // Bitmap.createBitmap rejects zero sizes, so before layout no bitmap exists and the call from
    // the constructor draws nothing.
    if (width * height > 0) {
      shadowBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ALPHA_8);
      shadowCanvas = new Canvas(shadowBitmap);
    }
  }

  private void buildShadowPath() {
    final float radius = shadowWidth / 3f;
    final float bigRadius = shadowWidth / 1.5f;
    // Example: height 300, status area 60, shadow width 10 and shadow bottom 20 give content
    // height 210 and notch centre 115; with notch radius 33 and bigRadius 6.67, mBottom is about
    // 154.7.
    final int contentHeight = getHeight() - statusAreaHeight - shadowWidth - shadowBottom;
    // The relative coordinates of the origin point.
    final float oX = 0;
    final float oY = shadowWidth - oX;

    float mLeft = leftPadding - radius;
    float mTop = oY;
    float mRight = (getWidth() - rightPadding) + radius;
    // Vertical position of the notch
    float mNotchCenter = contentHeight / 2f + shadowWidth;
    float mBottom = mNotchCenter + (notchRadius + bigRadius) - oX;
    final float mAbsBottom = getHeight() - shadowBottom + bigRadius;

    shadowPath = new Path();
    shadowPath.reset();
    shadowPath.moveTo(mLeft, mTop); // top left
    shadowPath.lineTo(mRight, mTop);            // top right
    shadowPath.lineTo(mRight, mAbsBottom);      // bottom right
    shadowPath.lineTo(mLeft, mAbsBottom);       // bottom left
    shadowPath.lineTo(mLeft, mBottom);          // up to the notch

    // Semicircular notch cut into the left edge
    final RectF mArc = new RectF((int) (mLeft - notchRadius), (int) (mNotchCenter - notchRadius + bigRadius),
        (int) (notchRadius + mLeft), (int) mBottom);
    // Starts at the oval's bottom (90°) and sweeps 180° counter-clockwise through its rightmost
    // point, so the arc bulges into the card and carves the notch.
    shadowPath.arcTo(mArc, 90, -180, false);

    // Move back to origin
    shadowPath.lineTo(mLeft, mTop);
    shadowPath.close();
  }

  private void blurShadow() {
    if (shadowCanvas != null) {
      shadowCanvas.drawPath(shadowPath, shadowPaint);

      // Do blurring with renderscript
      RenderScript rs = RenderScript.create(getContext());
      // Element.U8 matches the one-byte-per-pixel ALPHA_8 bitmap.
      ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(rs, Element.U8(rs));
      Allocation tmpIn = Allocation.createFromBitmap(rs, shadowBitmap);
      Allocation tmpOut = Allocation.createTyped(rs, tmpIn.getType());
      if (blurRadius > 0 && blurRadius <= 25) {
        theIntrinsic.setRadius(blurRadius);
      } else {
        new StringBuilder("generateShadow() ERROR: something is wrong with mShadowBlurRadius ").append(blurRadius);
      }
      theIntrinsic.setInput(tmpIn);
      theIntrinsic.forEach(tmpOut);
      tmpOut.copyTo(shadowBitmap);

      // Release the RenderScript objects
      tmpIn.destroy();
      tmpOut.destroy();
      theIntrinsic.destroy();
      rs.destroy();
    }
  }
}
