/*
 * Copies one of four fixed regions of a shared props bitmap into a caller-given rectangle on a
 * canvas. SLOT_RECTS holds the source regions in the order of the LEAF_SLOT constants, and
 * drawLeafProp stretches the chosen one into the destination without keeping its aspect ratio.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.bravavia.zanzan.R;

public final class LeafPropsRenderer {
  public static final int LEAF_SLOT_0 = 0;
  public static final int LEAF_SLOT_1 = 1;
  public static final int LEAF_SLOT_2 = 2;
  public static final int LEAF_SLOT_3 = 3;

  // Source regions of each prop inside the shared props bitmap.
  public static final Rect[] SLOT_RECTS = new Rect[] {
    new Rect(47, 134, 657, 523),
    new Rect(762, 40, 1176, 548),
    new Rect(78, 613, 602, 1186),
    new Rect(698, 587, 1210, 1216),
  };

  public final Context context;
  public final Paint paint;
  /**
   * Reused by every drawLeafProp call on this instance rather than allocated per draw.
   */
  public final RectF destRect;

  public LeafPropsRenderer(Context context) {
    this.paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    this.destRect = new RectF();
    this.context = context;
  }

  /**
   * slotIndex must be 0 to 3; other values throw from the array access.
   */
  public void drawLeafProp(Canvas canvas, int slotIndex, float left, float top, float right, float bottom) {
    Rect slotRect = SLOT_RECTS[slotIndex];
    destRect.set(left, top, right, bottom);
    // Fetched through TileDrawable on every call.
    Bitmap propsBitmap = TileDrawable.loadBitmap(context, R.drawable.zz_forest_learning_props_v32);
    canvas.drawBitmap(propsBitmap, slotRect, destRect, paint);
  }
}
