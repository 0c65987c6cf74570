/*
 * Draws one step of a six-step water routine as an icon, picked by its action label and cut from a
 * 3 by 2 sprite sheet, inside a centered square of its bounds. For the three pouring steps, while
 * the supplied active check returns true, it overlays a gradient stream and three moving drops and
 * keeps the host view redrawing each animation frame. Alpha and color filter set on the drawable
 * go to the single paint used for all of it.
 */
package com.bravavia.zanzan.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.View;

import com.bravavia.zanzan.R;

import java.util.function.BooleanSupplier;

public final class WaterStepDrawable extends Drawable {
  public final View view;
  public final int stepIndex;
  /**
   * Polled on each draw, so the active state can change without replacing the drawable.
   */
  public final BooleanSupplier activeSupplier;
  public final Bitmap sprite;
  public final Rect spriteRect;
  public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

  public WaterStepDrawable(View view, String actionLabel, BooleanSupplier activeSupplier) {
    this.view = view;
    stepIndex = stepIndexOf(actionLabel);
    this.activeSupplier = activeSupplier;
    sprite = TileDrawable.loadBitmap(view.getContext(), R.drawable.zz_water_steps_v46);
    // The sprite sheet is a 3x2 grid of steps.
    int column = Math.max(0, stepIndex) % 3;
    int row = Math.max(0, stepIndex) / 3;
    // Step 4 selects column 1, row 1, the middle cell of the bottom row; an unknown label is
    // clamped to cell 0 here so the rectangle stays valid, but draw still skips it.
    spriteRect =
        new Rect(
            sprite.getWidth() * column / 3,
            sprite.getHeight() * row / 2,
            sprite.getWidth() * (column + 1) / 3,
            sprite.getHeight() * (row + 1) / 2);
  }

  /**
   * Maps an exact label to its sprite cell 0 to 5, and any other label to -1, which makes draw
   * paint nothing. A null label throws, since a switch on a String dereferences it.
   */
  public static int stepIndexOf(String actionLabel) {
    switch (actionLabel) {
      case "接水杯":
        return 0;
      case "放好杯盖":
        return 1;
      case "给壶接水":
        return 2;
      case "整理桌面":
        return 3;
      case "给浇水壶接水":
        return 4;
      case "把用具归位":
        return 5;
      default:
        return -1;
    }
  }

  @Override
  public void draw(Canvas canvas) {
    if (stepIndex < 0) {
      return;
    }
    Rect bounds = getBounds();
    int saveCount = canvas.save();
    // Uses the smaller side so the icon stays square and centered; all later coordinates are in a
    // 512 by 512 space.
    float size = Math.min(bounds.width(), bounds.height());
    canvas.translate(bounds.exactCenterX() - size / 2f, bounds.exactCenterY() - size / 2f);
    float scale = size / 512f;
    canvas.scale(scale, scale);
    // Clears any leftover shader so the sprite is drawn plainly, with only the paint's alpha and
    // color filter applied.
    paint.setShader(null);
    paint.setStyle(Paint.Style.FILL);
    canvas.drawBitmap(sprite, spriteRect, new RectF(0f, 0f, 512f, 512f), paint);

    if (activeSupplier.getAsBoolean() && (stepIndex == 0 || stepIndex == 2 || stepIndex == 4)) {
      // Spout and landing points for each pouring step, in the 512-unit space; for steps 0 and 2
      // the stream lands 4 units right of the spout.
      float spoutX = stepIndex == 0 ? 318f : stepIndex == 2 ? 277f : 264f;
      float spoutY = stepIndex == 0 ? 184f : stepIndex == 2 ? 175f : 149f;
      float cupX = stepIndex == 0 ? 4f + spoutX : stepIndex == 2 ? 4f + spoutX : 256f;
      float cupY = stepIndex == 0 ? 292f : stepIndex == 2 ? 239f : 205f;
      paint.setStrokeCap(Paint.Cap.ROUND);
      paint.setStrokeWidth(15f);
      // The gradient runs horizontally across the 16-unit-wide stroke, so the stream shades from
      // one color to the other across its width.
      paint.setShader(
          new LinearGradient(
              spoutX - 8f,
              0f,
              spoutX + 8f,
              0f,
              view.getContext().getColor(R.color.zz_water_stream),
              view.getContext().getColor(R.color.zz_water_glint),
              Shader.TileMode.CLAMP));
      canvas.drawLine(spoutX, spoutY, cupX, cupY, paint);
      paint.setShader(null);
      // Saves the drawable's alpha because setColor overwrites it; the glint is drawn at its own
      // alpha scaled by the saved value, so a glint alpha of 255 at drawable alpha 128 gives 128.
      int alpha = paint.getAlpha();
      int glint = view.getContext().getColor(R.color.zz_water_glint);
      paint.setColor(glint);
      paint.setAlpha(Color.alpha(glint) * alpha / 255);
      // One full cycle every 800 ms; with animations off, the drops stay at fixed positions.
      float phase =
          PanelHelper.areAnimationsEnabled()
              ? (SystemClock.uptimeMillis() % 800L) / 800f
              : 0f;
      for (int drop = 0; drop < 3; drop++) {
        // Drops sit a third of the path apart and wrap around; at phase 0.5 they are at 0.5, 0.833
        // and 0.167 of the way from spout to cup.
        float offset = (phase + drop / 3f) % 1f;
        canvas.drawCircle(spoutX + (cupX - spoutX) * offset, spoutY + (cupY - spoutY) * offset, 3f, paint);
      }
      // Restores the alpha so the next sprite draw does not use the glint's alpha.
      paint.setAlpha(alpha);
      // Schedules the next frame only while the host view is enabled, shown and focused; otherwise
      // the drops stop until something else redraws.
      if (view.isEnabled() && view.isShown() && view.hasWindowFocus()
          && PanelHelper.areAnimationsEnabled()) {
        view.postInvalidateOnAnimation();
      }
    }
    canvas.restoreToCount(saveCount);
  }

  @Override
  public void setAlpha(int alpha) {
    // Stored on the shared paint, so it applies to the sprite and scales the drops.
    paint.setAlpha(alpha);
    invalidateSelf();
  }

  @Override
  public void setColorFilter(ColorFilter colorFilter) {
    paint.setColorFilter(colorFilter);
    invalidateSelf();
  }

  @Override
  public int getOpacity() {
    // Translucent because the icon covers only a square part of bounds that are not square, and
    // the alpha can be lowered.
    return PixelFormat.TRANSLUCENT;
  }
}
