/*
 * Draws a drawable scaled to cover a width-by-height box with its aspect ratio kept, centred, and
 * shifted up by offsetY.
 */
package com.bravavia.zanzan.ui;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

public final class DrawableFitter {

  public static void drawFitted(Canvas canvas, Drawable artwork, int width, int height, int offsetY) {
    if (artwork == null || width <= 0 || height <= 0) {
      return;
    }
    // Taking the larger ratio makes the art cover the box. For example, 200x100 art in a 100x100
    // box gets scale 1 and left -50, so both sides are cropped.
    var scale = Math.max(
        width / (float) artwork.getIntrinsicWidth(),
        height / (float) artwork.getIntrinsicHeight());
    var drawWidth = Math.round(artwork.getIntrinsicWidth() * scale);
    var drawHeight = Math.round(artwork.getIntrinsicHeight() * scale);
    var left = (width - drawWidth) / 2;
    var top = (height - drawHeight) / 2 - offsetY;
    artwork.setBounds(left, top, left + drawWidth, top + drawHeight);
    artwork.draw(canvas);
  }
}
