/*
 * Draws one frame of a sprite sheet, fitted and centred in its bounds with its aspect kept. Frame
 * rectangles are given for a 1536x1024 sheet and are scaled to the loaded bitmap's real size at
 * each draw. wordToIndex maps a trimmed word to a frame index.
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

public final class SpriteDrawable extends Drawable {
    /**
     * Eight frames in 1536x1024 sheet pixels; the constructor's frame must be 0–7, so a -1 from
     * wordToIndex cannot be used as a frame.
     */
    public static final Rect[] frameBounds = new Rect[] {
            new Rect(58, 50, 376, 540), new Rect(423, 57, 721, 529),
            new Rect(780, 70, 1120, 532), new Rect(1175, 204, 1487, 535),
            new Rect(22, 575, 410, 944), new Rect(429, 575, 782, 982),
            new Rect(784, 586, 1143, 964), new Rect(1173, 617, 1531, 920)
    };

    public final Bitmap bitmap;
    public final int frame;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public final Rect sourceRect = new Rect();
    public final RectF destRect = new RectF();

    public SpriteDrawable(Context context, int frame) {
        this.frame = frame;
        bitmap = TileDrawable.loadBitmap(context, R.drawable.zz_sentence_cast_v34);
    }

    /**
     * Several spellings share a frame, surrounding whitespace is trimmed first, and any unlisted
     * word returns -1.
     */
    public static int wordToIndex(String source) {
        switch (source.trim()) {
            case "兔子", "小兔" -> { return 1; }
            case "小熊" -> { return 2; }
            case "鸟", "小鸟", "🐦" -> { return 3; }
            case "雨伞" -> { return 4; }
            case "书", "书本", "图书" -> { return 5; }
            case "画" -> { return 6; }
            case "信", "信封" -> { return 7; }
            case "小鹿" -> { return 0; }
            default -> { return -1; }
        }
    }

    @Override public void draw(Canvas canvas) {
        Rect source = frameBounds[frame];
        // Integer scaling truncates, so for a 768x512 bitmap the first frame becomes (29, 25, 188,
        // 270).
        sourceRect.set(source.left * bitmap.getWidth() / 1536,
                source.top * bitmap.getHeight() / 1024,
                source.right * bitmap.getWidth() / 1536,
                source.bottom * bitmap.getHeight() / 1024);
        Rect bounds = getBounds();
        // The smaller ratio fits the whole frame inside: a 159x245 source in 200x200 bounds scales
        // by 0.816 to about 130x200, centred horizontally.
        float scale = Math.min((float) bounds.width() / sourceRect.width(),
                (float) bounds.height() / sourceRect.height());
        float width = sourceRect.width() * scale;
        float height = sourceRect.height() * scale;
        destRect.set(bounds.exactCenterX() - width / 2f, bounds.exactCenterY() - height / 2f,
                bounds.exactCenterX() + width / 2f, bounds.exactCenterY() + height / 2f);
        canvas.drawBitmap(bitmap, sourceRect, destRect, paint);
    }

    @Override public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        // Requests a redraw so the new alpha shows.
        invalidateSelf();
    }

    @Override public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
