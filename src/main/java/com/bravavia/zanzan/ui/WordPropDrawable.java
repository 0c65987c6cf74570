/*
 * Draws one prop cut from a shared sprite sheet. The prop name selects a region laid out on a
 * 1536x1024 grid, which is scaled to the loaded bitmap's real size. The region is then drawn
 * aspect-fitted and centred in the drawable's bounds.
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

public final class WordPropDrawable extends Drawable {
    /** Prop regions in a 1536x1024 layout of the sprite sheet. */
    public static final Rect[] SPRITE_BOUNDS = {
        new Rect(22, 55, 420, 502),
        new Rect(450, 73, 747, 495),
        new Rect(790, 56, 1120, 500),
        new Rect(1148, 57, 1536, 501),
        new Rect(21, 513, 364, 967),
        new Rect(372, 518, 776, 952),
        new Rect(779, 582, 1163, 962),
        new Rect(1169, 528, 1536, 970)
    };

    public final Bitmap sheet;
    public final Rect srcRect;
    public final RectF dstRect = new RectF();
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    public WordPropDrawable(Context context, String name) {
        sheet = TileDrawable.loadBitmap(context, R.drawable.zz_word_props_v34);
        // Names not in the switch map to -1, so construction needs one of the listed names.
        Rect gridRect = SPRITE_BOUNDS[indexOfProp(name)];
        // Grid coordinates are scaled to the real bitmap with integer division. On a 768x512
        // sheet, (450,73,747,495) becomes (225,36,373,247).
        srcRect = new Rect(
            gridRect.left * sheet.getWidth() / 1536,
            gridRect.top * sheet.getHeight() / 1024,
            gridRect.right * sheet.getWidth() / 1536,
            gridRect.bottom * sheet.getHeight() / 1024
        );
    }

    public static int indexOfProp(String name) {
        return switch (name) {
            case "clue" -> 0;
            case "idea" -> 1;
            case "note" -> 2;
            case "clock" -> 3;
            case "plant" -> 4;
            case "stage" -> 5;
            case "玩具车" -> 6;
            case "paint" -> 7;
            default -> -1;
        };
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // Uniform fit scale. For 200x100 bounds and the 398x447 region, scale is min(0.503, 0.224)
        // = 0.224, giving about 89x100.
        float scale = Math.min((float) bounds.width() / srcRect.width(), (float) bounds.height() / srcRect.height());
        float width = srcRect.width() * scale;
        float height = srcRect.height() * scale;
        // The scaled region is centred on the bounds' exact centre, leaving equal margins on the
        // looser axis.
        dstRect.set(
            bounds.exactCenterX() - width / 2f,
            bounds.exactCenterY() - height / 2f,
            bounds.exactCenterX() + width / 2f,
            bounds.exactCenterY() + height / 2f
        );
        canvas.drawBitmap(sheet, srcRect, dstRect, paint);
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
        // Always reports translucent, whatever alpha or filter is set.
        return PixelFormat.TRANSLUCENT;
    }
}
