/*
 * Paints a rounded backdrop, a dashed trail joining tone points, a dot on each point, and a
 * pulsing glowing disc with a sprite cropped inside a gold ring. Tone and point coordinates are
 * percentages of the given width and height. The one Paint and Path are reused on every call, so
 * each stage sets the shader, style and path effect it needs before it draws.
 */
package com.bravavia.zanzan.ui;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;

import com.bravavia.zanzan.R;

import org.json.JSONArray;

/**
 * Draws the firefly sprite with its glow and the dashed tone path onto a canvas.
 */
public final class FireflyRenderer {
  /**
   * Used to read display density and colors on every draw.
   */
  public final android.content.Context context;
  public final android.graphics.Bitmap sprite;
  /**
   * Reused across draws, so its shader, style and path effect carry over from the previous step
   * unless they are reset.
   */
  public final android.graphics.Paint paint = new android.graphics.Paint(
      android.graphics.Paint.ANTI_ALIAS_FLAG | android.graphics.Paint.FILTER_BITMAP_FLAG);
  /**
   * Reused for the clip circle; it is rewound before each use.
   */
  public final Path path = new Path();

  public FireflyRenderer(android.content.Context context) {
    this.context = context;
    // The sprite is loaded once here and kept for every draw.
    this.sprite = TileDrawable.loadBitmap(context, R.drawable.zz_forest_firefly_v46);
  }

  /**
   * Only the first activeTones entries of tones are drawn, each an [x%, y%] pair; for example [50,
   * 25] on a 400 by 200 area lands at (200, 50).
   */
  public void drawFirefly(Canvas canvas, float width, float height, JSONArray tones,
                          int activeTones, float[] point, float size, long now, boolean animated) {
    float density = context.getResources().getDisplayMetrics().density;
    paint.setShader(null);
    paint.setStyle(Paint.Style.FILL);
    paint.setColor(context.getColor(R.color.zz_firefly_shade));
    canvas.drawRoundRect(0, 0, width, height, 16 * density, 16 * density, paint);

    paint.setColor(context.getColor(R.color.zz_firefly_trail));
    paint.setStrokeWidth(2 * density);
    paint.setStrokeCap(Paint.Cap.ROUND);
    paint.setPathEffect(new DashPathEffect(new float[]{2 * density, 6 * density}, 0));
    // Starting at 1 joins tone i-1 to tone i, so fewer than two active tones draw no trail.
    for (int i = 1; i < activeTones; i++) {
      canvas.drawLine(
          (float) tones.optJSONArray(i - 1).optDouble(0) * width / 100,
          (float) tones.optJSONArray(i - 1).optDouble(1) * height / 100,
          (float) tones.optJSONArray(i).optDouble(0) * width / 100,
          (float) tones.optJSONArray(i).optDouble(1) * height / 100,
          paint);
    }
    // Clearing the dash here keeps the dots and the disc from being dashed.
    paint.setPathEffect(null);
    // Style is still FILL from the backdrop, so these are solid 3dp dots in the trail color.
    for (int i = 0; i < activeTones; i++) {
      canvas.drawCircle(
          (float) tones.optJSONArray(i).optDouble(0) * width / 100,
          (float) tones.optJSONArray(i).optDouble(1) * height / 100,
          3 * density,
          paint);
    }

    float x = point[0] * width / 100;
    float y = point[1] * height / 100;
    // Amplitude 0.08 with now/450 makes the glow radius swing between 1.17 and 1.33 times size;
    // without animation it stays at 1.25 times size.
    float pulse = animated ? (float) Math.sin(now / 450.0) * .08f : 0;
    float glow = size * (pulse + 1.25f);
    paint.setShader(new android.graphics.RadialGradient(
        x, y, glow,
        context.getColor(R.color.zz_firefly_glow),
        context.getColor(R.color.zz_firefly_glow_clear),
        android.graphics.Shader.TileMode.CLAMP));
    canvas.drawCircle(x, y, glow, paint);
    // The gradient shader must be dropped, or the paper disc would repeat the glow.
    paint.setShader(null);
    paint.setColor(context.getColor(R.color.zz_guided_paper));
    canvas.drawCircle(x, y, size, paint);
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(2 * density);
    paint.setColor(context.getColor(R.color.zz_guided_gold));
    canvas.drawCircle(x, y, size, paint);
    paint.setStyle(Paint.Style.FILL);

    // The clip is bracketed by save and restoreToCount so it ends with the sprite. Its radius is
    // size minus 1dp, the inner edge of the 2dp ring centred on size.
    int save = canvas.save();
    path.rewind();
    path.addCircle(x, y, size - density, Path.Direction.CW);
    canvas.clipPath(path);
    paint.setColor(0xFFFFFFFF);
    // The destination square is 2.1 times size wide, slightly larger than the clip circle, so the
    // crop leaves no gap at its edge.
    canvas.drawBitmap(sprite, null,
        new android.graphics.RectF(x - size * 1.05f, y - size * 1.05f,
            x + size * 1.05f, y + size * 1.05f), paint);
    canvas.restoreToCount(save);
  }

}
