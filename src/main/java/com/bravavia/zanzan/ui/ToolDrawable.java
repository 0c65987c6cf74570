/*
 * Draws one tool from a shared six-sprite sheet, scaled to fit its bounds without distortion and
 * centered. The constructor picks the sprite by name and rescales its sheet coordinates to the
 * loaded bitmap's real size. draw fits that source rectangle into the current bounds on each call.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.bravavia.zanzan.R;

public final class ToolDrawable extends Drawable {
    /**
     * These are cells of a 1536 by 1024 sheet laid out in three columns and two rows; the top row
     * is 548 tall and the bottom row 476.
     */
    public static final Rect[] spriteRects = new Rect[]{
            new Rect(0, 0, 512, 548),
            new Rect(512, 0, 1024, 548),
            new Rect(1024, 0, 1536, 548),
            new Rect(0, 548, 512, 1024),
            new Rect(512, 548, 1024, 1024),
            new Rect(1024, 548, 1536, 1024)
    };

    public static int spriteIndex(String kind) {
        switch (kind) {
            case "tongs": return 0;
            case "scoop": return 1;
            case "brush": return 2;
            case "block": return 3;
            case "pompom": return 4;
            case "ball": return 5;
            default: return -1;
        }
    }

    public final Bitmap bitmap;
    public final Rect srcRect;
    public final RectF dstRect = new RectF();
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    public ToolDrawable(Context context, String name) {
        bitmap = TileDrawable.loadBitmap(context, R.drawable.zz_sensory_tools_v44);
        Rect source = spriteRects[spriteIndex(name)];
        // Scales the cell to the real bitmap, multiplying before dividing; a 768 by 512 bitmap
        // maps cell 1 to (256, 0, 512, 274).
        srcRect = new Rect(
                source.left * bitmap.getWidth() / 1536,
                source.top * bitmap.getHeight() / 1024,
                source.right * bitmap.getWidth() / 1536,
                source.bottom * bitmap.getHeight() / 1024
        );
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // The smaller ratio keeps the whole sprite inside the bounds: 200 by 200 bounds and a 512
        // by 548 cell give a scale of about .365, which draws about 187 by 200, centered
        // horizontally.
        float scale = Math.min((float) bounds.width() / (float) srcRect.width(),
                (float) bounds.height() / (float) srcRect.height());
        float width = srcRect.width() * scale;
        float height = srcRect.height() * scale;
        dstRect.set(bounds.exactCenterX() - width / 2,
                bounds.exactCenterY() - height / 2,
                bounds.exactCenterX() + width / 2,
                bounds.exactCenterY() + height / 2);
        canvas.drawBitmap(bitmap, srcRect, dstRect, paint);
    }

    @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); invalidateSelf(); }
    @Override public void setColorFilter(ColorFilter cf) { paint.setColorFilter(cf); invalidateSelf(); }
    @Override public int getOpacity() { return android.graphics.PixelFormat.TRANSLUCENT; }
}
