/*
 * Draws one key image cut from a shared sprite sheet, scaled to fit its bounds without distortion
 * and centred. The look follows view state: disabled keys are desaturated and dimmed, and pressed
 * keys shrink slightly and drop down. Focused or selected keys get a green rounded outline.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.bravavia.zanzan.R;

public final class KeyDrawable extends Drawable {
  /**
   * Each row is left, top, right and bottom in sheet pixels; the constructor's index picks the
   * row.
   */
  public static final int[][] SPRITE_BOUNDS = {
    {33, 81, 412, 617}, {462, 81, 843, 617}, {894, 81, 1274, 617},
    {1327, 81, 1708, 617}, {1762, 81, 2141, 617}
  };
  public final Bitmap bitmap;
  public final Rect srcRect;
  public final RectF dstRect = new RectF();
  public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
  public final float density;
  public final int highlightColor;
  public final ColorMatrixColorFilter grayFilter;
  public int alpha = 255;
  private ColorFilter colorFilter;

  public KeyDrawable(Context context, int index) {
    bitmap = TileDrawable.loadBitmap(context, com.bravavia.zanzan.R.drawable.zz_echo_keys_v54);
    int[] b = SPRITE_BOUNDS[index];
    srcRect = new Rect(b[0], b[1], b[2], b[3]);
    density = context.getResources().getDisplayMetrics().density;
    highlightColor = context.getColor(com.bravavia.zanzan.R.color.zz_fg_green);
    ColorMatrix gray = new ColorMatrix();
    gray.setSaturation(0.2f);
    grayFilter = new ColorMatrixColorFilter(gray);
  }

  @Override public void draw(Canvas canvas) {
    Rect b = getBounds();
    float inset = density * 4f;
    // The key fits inside the bounds minus a 4dp inset, and the tighter axis sets the scale. Max
    // clamps tiny bounds to a scale of zero.
    float scale = Math.min(Math.max(0f, b.width() - inset) / srcRect.width(),
      Math.max(0f, b.height() - inset) / srcRect.height());
    float w = srcRect.width() * scale;
    float h = srcRect.height() * scale;
    dstRect.set(b.centerX() - w / 2f, b.centerY() - h / 2f,
      b.centerX() + w / 2f, b.centerY() + h / 2f);
    boolean enabled = hasState(android.R.attr.state_enabled);
    if (enabled && hasState(android.R.attr.state_pressed)) {
      // A press shrinks the image by 2.5% per side and shifts it 2dp down.
      dstRect.inset(w * 0.025f, h * 0.025f);
      dstRect.offset(0f, density * 2f);
    }
    paint.setColorFilter(enabled ? colorFilter : grayFilter);
    // Disabled keys use the desaturated filter at 60% alpha, so 255 becomes 153.
    paint.setAlpha(enabled ? alpha : Math.round(alpha * 0.6f));
    canvas.drawBitmap(bitmap, srcRect, dstRect, paint);
    if (enabled && (hasState(android.R.attr.state_focused)
      || hasState(android.R.attr.state_selected))) {
      // The paint is reused for every draw, so the outline clears the filter and the style is set
      // back to FILL afterwards.
      paint.setColorFilter(null);
      paint.setColor(highlightColor);
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(density * 2f);
      canvas.drawRoundRect(dstRect, density * 18f, density * 18f, paint);
      paint.setStyle(Paint.Style.FILL);
    }
  }

  public final boolean hasState(int wanted) {
    for (int value : getState()) if (value == wanted) return true;
    return false;
  }

  @Override public void setAlpha(int value) { alpha = value; invalidateSelf(); }
  @Override public void setColorFilter(ColorFilter value) {
    colorFilter = value; invalidateSelf();
  }
  @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
  @Override public boolean isStateful() { return true; }
  /**
   * Returning true redraws the key after every state change.
   */
  @Override public boolean onStateChange(int[] ignored) { invalidateSelf(); return true; }
}
