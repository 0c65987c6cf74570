/*
 * Cuts one object from a shared picture sheet and draws it scaled to fit its bounds, centred and
 * with its aspect ratio kept. The constructor maps a picture name to a cell index, then to a row
 * and column of the two-column sheet, and fixes the source rectangle once. draw computes only the
 * destination rectangle.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.bravavia.zanzan.R;

/** Draws one vocabulary object cut from a two-column picture sheet. */
public final class VocabularyDrawable extends Drawable {
  /** Row boundaries of the sheet, measured against a sheet height of 1774. */
  public static final int[] SHEET_TOPS = {0, 440, 864, 1290, 1774};
  public final Bitmap sheet;
  public final Rect srcRect;
  public final RectF destRect = new RectF();
  public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

  public VocabularyDrawable(Context context, String picture) {
    sheet = TileDrawable.loadBitmap(context, R.drawable.zz_body_weather_objects_v44);
    int index = indexOfPicture(picture);
    if (index < 0) throw new IllegalArgumentException("Unsupported vocabulary picture");
    // Cells run left to right, two per row; index 5 gives row 2, column 1. On a 1000 by 887 sheet
    // that cell spans x 500 to 1000 and y 864 * 887 / 1774 = 432 to 1290 * 887 / 1774 = 645.
    // Multiplying before dividing keeps the integer rounding small.
    int row = index / 2;
    int column = index % 2;
    srcRect =
        new Rect(
            sheet.getWidth() * column / 2,
            SHEET_TOPS[row] * sheet.getHeight() / 1774,
            sheet.getWidth() * (column + 1) / 2,
            SHEET_TOPS[row + 1] * sheet.getHeight() / 1774);
  }

  public static int indexOfPicture(String picture) {
    return switch (picture) {
      case "手", "手掌" -> 0;
      case "脚", "脚丫" -> 1;
      case "床", "小床" -> 2;
      case "外套" -> 3;
      case "晴天", "晴朗" -> 4;
      case "下雨", "雨天" -> 5;
      case "拍手" -> 6;
      case "耳朵" -> 7;
      default -> -1;
    };
  }

  @Override
  public void draw(Canvas canvas) {
    Rect bounds = getBounds();
    // The tighter axis sets the scale. For example, 200 by 200 bounds and a 500 by 213 source give
    // a scale of 0.4, so the image is drawn 200 by 85.2 and centred.
    float scale =
        Math.min((float) bounds.width() / srcRect.width(), (float) bounds.height() / srcRect.height());
    float width = srcRect.width() * scale;
    float height = srcRect.height() * scale;
    destRect.set(
        bounds.exactCenterX() - width / 2f,
        bounds.exactCenterY() - height / 2f,
        bounds.exactCenterX() + width / 2f,
        bounds.exactCenterY() + height / 2f);
    canvas.drawBitmap(sheet, srcRect, destRect, paint);
  }

  @Override
  public void setAlpha(int alpha) {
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
    return PixelFormat.TRANSLUCENT;
  }
}
