/*
 * Cuts one sprite out of a shared sheet bitmap and draws it fitted and centred in the drawable's
 * bounds. The constructor turns the key into a sprite index, takes that sprite's rectangle in
 * sheet coordinates and rescales it to the loaded bitmap's real size. draw then scales that source
 * rectangle uniformly into the bounds through one shared paint.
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

public final class AnimalDrawable extends Drawable {
    // Sprite positions on a 1448x1086 sheet.
    public static final Rect[] spriteRects = new Rect[] {
            new Rect(56, 75, 289, 364),
            new Rect(389, 69, 689, 364),
            new Rect(781, 137, 1031, 370),
            new Rect(1113, 120, 1379, 371),
            new Rect(56, 416, 301, 715),
            new Rect(410, 421, 650, 705),
            new Rect(719, 430, 1059, 701),
            new Rect(1078, 449, 1440, 678),
            new Rect(49, 761, 335, 1026),
            new Rect(393, 755, 715, 1025),
            new Rect(769, 818, 1037, 993),
            new Rect(1124, 725, 1409, 1028)
    };
    public final Bitmap bitmap;
    public final Rect srcRect;
    public final RectF destF = new RectF();
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    public AnimalDrawable(Context context, String key) {
        bitmap = TileDrawable.loadBitmap(context, R.drawable.zz_bio_cast_v34);
        // A null key makes the string switch throw, and an unlisted key gives -1, which is outside
        // the array, so the key must be a name nameToIndex accepts.
        Rect rect = spriteRects[nameToIndex(key)];
        // Multiplying before dividing keeps integer precision: for a 724x543 bitmap the first
        // sprite becomes (28, 37, 144, 182), with 37.5 truncated to 37.
        srcRect = new Rect(
                rect.left * bitmap.getWidth() / 1448,
                rect.top * bitmap.getHeight() / 1086,
                rect.right * bitmap.getWidth() / 1448,
                rect.bottom * bitmap.getHeight() / 1086);
    }

    public static int nameToIndex(String key) {
        switch (key) {
            case "rabbit": return 0;
            case "fox": return 1;
            case "frog": return 2;
            case "sparrow":
            case "bird": return 3;
            case "duck": return 4;
            case "penguin": return 5;
            case "whale": return 6;
            case "goldfish": return 8;
            case "grass": return 9;
            case "seed": return 10;
            case "tree": return 11;
            case "bat": return 7;
            default: return -1;
        }
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // The smaller ratio keeps the aspect ratio: 200x100 bounds with a 233x289 source give a
        // scale of about 0.346, so the sprite is about 81x100 and centred horizontally.
        float scale = Math.min(
                bounds.width() / (float) srcRect.width(),
                bounds.height() / (float) srcRect.height());
        float width = srcRect.width() * scale;
        float height = srcRect.height() * scale;
        destF.set(bounds.exactCenterX() - width / 2, bounds.exactCenterY() - height / 2,
                bounds.exactCenterX() + width / 2, bounds.exactCenterY() + height / 2);
        canvas.drawBitmap(bitmap, srcRect, destF, paint);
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
