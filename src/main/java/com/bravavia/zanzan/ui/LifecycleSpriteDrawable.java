/*
 * Draws one growth stage of a creature, cut from a shared lifecycle sheet. It scales the image to
 * fit its bounds, keeps the aspect ratio and centres it. The constructor turns the creature name
 * and stage into a frame index, then converts that frame from reference sheet coordinates into
 * pixels of the decoded bitmap. draw then only fits that source rectangle into the current bounds.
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

/** Draws one lifecycle stage cropped from the nature lifecycle sheet; frame rects are in 1402x1122 sheet coordinates. */
public final class LifecycleSpriteDrawable extends Drawable {
    /**
     * The indices are grouped by creature: 0–4 bean, 5–8 frog, 9–12 butterfly and 13–16 chicken.
     * This grouping matches the offsets in the constructor's switch.
     */
    public static final Rect[] FRAME_RECTS = {
            new Rect(109,145,193,223), new Rect(377,120,453,251), new Rect(647,122,755,248), new Rect(911,117,1043,245), new Rect(1201,116,1322,249),
            new Rect(84,412,213,524), new Rect(359,431,504,513), new Rect(630,432,782,511), new Rect(917,413,1052,521),
            new Rect(86,686,209,793), new Rect(350,708,515,773), new Rect(649,664,750,792), new Rect(910,688,1055,786),
            new Rect(106,944,195,1048), new Rect(371,936,474,1061), new Rect(641,931,754,1061), new Rect(920,924,1047,1062)
    };

    public final Bitmap sheet;
    public final Rect frame;
    public final RectF destRect = new RectF();
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public final float scale;

    public LifecycleSpriteDrawable(Context context, String creature, int stage) { this(context, creature, stage, 1f); }
    public LifecycleSpriteDrawable(Context context, String creature, int stage, float scale) {
        // The extra scale is clamped to the range 0.45 to 1, so a sprite can shrink but never grow
        // past the fitted size.
        this.scale = Math.max(.45f, Math.min(1f, scale));
        // An out-of-range stage is clamped to its creature's first or last frame. For example,
        // frog with stage 7 becomes 5 + 3 = 8. An unknown name throws.
        int index = switch (creature) {
            case "bean" -> Math.max(0, Math.min(4, stage));
            case "butterfly" -> 9 + Math.max(0, Math.min(3, stage));
            case "frog" -> 5 + Math.max(0, Math.min(3, stage));
            case "chicken" -> 13 + Math.max(0, Math.min(3, stage));
            default -> throw new IllegalArgumentException(creature);
        };
        sheet = TileDrawable.loadBitmap(context, R.drawable.zz_nature_lifecycle_v34);
        Rect source = FRAME_RECTS[index];
        // The decoded bitmap may differ in size from the reference 1402 by 1122 sheet, so each
        // edge is rescaled using integer division. At a width of 701, left 109 becomes 54.
        frame = new Rect(source.left * sheet.getWidth() / 1402, source.top * sheet.getHeight() / 1122, source.right * sheet.getWidth() / 1402, source.bottom * sheet.getHeight() / 1122);
    }
    @Override public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // The smaller of the two ratios fits the whole frame inside the bounds. For example, an 84
        // by 78 frame in 168 by 100 bounds gets min(2.0, 1.28) = 1.28.
        float baseScale = Math.min((float) bounds.width() / frame.width(), (float) bounds.height() / frame.height());
        float spriteScale = baseScale * scale;
        float width = frame.width() * spriteScale, height = frame.height() * spriteScale;
        destRect.set(bounds.exactCenterX() - width / 2, bounds.exactCenterY() - height / 2, bounds.exactCenterX() + width / 2, bounds.exactCenterY() + height / 2);
        canvas.drawBitmap(sheet, frame, destRect, paint);
    }
    @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); invalidateSelf(); }
    @Override public void setColorFilter(ColorFilter colorFilter) { paint.setColorFilter(colorFilter); invalidateSelf(); }
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
