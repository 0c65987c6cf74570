/*
 * Draws pieces of two sprite sheets that are decoded once and shared by all instances. The friends
 * sheet is cut by fixed rectangles into character sprites, and the scenes sheet is cut into a grid
 * of tiles. loadBitmap decodes each sheet into a static field the first time it is needed, and
 * preload can run both decodes ahead of drawing. Each instance keeps a Paint, two rectangles and a
 * path that every draw call reuses instead of allocating per frame.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

import com.bravavia.zanzan.R;

public final class SpriteRenderer {
    // Friend sprite areas in 1536x1024 sheet coordinates, scaled to the decoded bitmap.
    public static final Rect[] SPRITE_RECTS = {
            new Rect(20, 60, 423, 498),
            new Rect(426, 6, 750, 498),
            new Rect(752, 24, 1140, 498),
            new Rect(1141, 80, 1510, 498),
            new Rect(16, 550, 397, 968),
            new Rect(397, 500, 750, 968),
            new Rect(750, 500, 1111, 968),
            new Rect(1111, 500, 1536, 968)
    };

    public static Bitmap scenesBitmap;
    public static Bitmap friendsBitmap;

    public final Context context;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public final Rect srcRect = new Rect();
    public final RectF dstRect = new RectF();
    public final Path clipPath = new Path();

    public SpriteRenderer(Context context) {
        this.context = context;
    }

    public static void preload(Context context) {
        loadBitmap(context, false);
        loadBitmap(context, true);
    }

    public final Bitmap getBitmap(boolean isFriends) {
        return loadBitmap(context, isFriends);
    }

    /**
     * The method is synchronized, so concurrent first callers decode a sheet only once. A null
     * decode leaves the field null and is retried on the next call. inScaled false keeps the
     * resource's pixel size without density scaling.
     */
    public static synchronized Bitmap loadBitmap(Context context, boolean isFriends) {
        Bitmap bmp = isFriends ? friendsBitmap : scenesBitmap;
        if (bmp == null) {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inScaled = false;
            bmp = BitmapFactory.decodeResource(context.getResources(),
                    isFriends ? R.drawable.zz_game_friends_v8 : R.drawable.zz_game_scenes_v8, opts);
            if (isFriends) friendsBitmap = bmp;
            else scenesBitmap = bmp;
        }
        return bmp;
    }

    public void drawSprite(Canvas canvas, int spriteId, float cx, float cy, float height) {
        Bitmap bmp = getBitmap(true);
        if (bmp == null) return;

        // floorMod wraps any id, negatives included, onto the 8 rectangles: -1 maps to the last
        // one.
        Rect base = SPRITE_RECTS[Math.floorMod(spriteId, SPRITE_RECTS.length)];
        // Sheet coordinates are scaled to the decoded bitmap: for a 768x512 bitmap the first
        // rectangle becomes 10,30,211,249.
        srcRect.set(
                base.left * bmp.getWidth() / 1536,
                base.top * bmp.getHeight() / 1024,
                base.right * bmp.getWidth() / 1536,
                base.bottom * bmp.getHeight() / 1024
        );

        // The width follows the sprite's own aspect ratio for the requested height, and the
        // destination is centered on cx,cy.
        float w = srcRect.width() * height / srcRect.height();

        dstRect.set(cx - w / 2, cy - height / 2, cx + w / 2, cy + height / 2);
        paint.setAlpha(255);
        canvas.drawBitmap(bmp, srcRect, dstRect, paint);
    }

    public void drawTile(Canvas canvas, float width, float height, int tileType, int darkenAlpha) {
        Bitmap bmp = getBitmap(false);
        if (bmp == null || width <= 0 || height <= 0) return;

        // The sheet is split into 2 columns by 4 rows; tileType%2 picks the column and tileType/2
        // the row, so tileType 3 is column 1, row 1.
        int tileWidth = bmp.getWidth() / 2;
        int tileHeight = bmp.getHeight() / 4;
        // 3 pixels are trimmed from every side of the tile's cell.
        int margin = 3;
        srcRect.set(
                (tileType % 2) * tileWidth + margin,
                (tileType / 2) * tileHeight + margin,
                (tileType % 2 + 1) * tileWidth - margin,
                (tileType / 2 + 1) * tileHeight - margin
        );

        float targetAspect = width / height;
        float srcAspect = (float) srcRect.width() / srcRect.height();
        // This is a center crop: the longer source side is trimmed until its aspect matches the
        // target. Example: a 762x250 source for a 2:1 target trims 131px from each side, leaving
        // 500x250.
        if (srcAspect > targetAspect) {
            int cropW = (int) ((srcRect.width() - srcRect.height() * targetAspect) / 2);
            srcRect.inset(cropW, 0);
        } else {
            int cropH = (int) ((srcRect.height() - srcRect.width() / targetAspect) / 2);
            srcRect.inset(0, cropH);
        }

        // The tile is drawn at the canvas origin, so the caller positions it with a canvas
        // transform.
        dstRect.set(0, 0, width, height);
        
        clipPath.rewind();
        float radius = 16 * context.getResources().getDisplayMetrics().density;
        clipPath.addRoundRect(dstRect, radius, radius, Path.Direction.CW);
        
        // The save count lets restoreToCount remove the rounded 16dp clip once the tile and
        // overlay are drawn.
        int saved = canvas.save();
        canvas.clipPath(clipPath);

        paint.setAlpha(255);
        canvas.drawBitmap(bmp, srcRect, dstRect, paint);
        
        // A paper-colored layer at darkenAlpha is laid over the tile; a zero or negative value
        // skips it.
        if (darkenAlpha > 0) {
            paint.setColor(context.getColor(R.color.zz_game_paper));
            paint.setAlpha(darkenAlpha);
            canvas.drawRect(dstRect, paint);
            paint.setAlpha(255); // Restore for future draws
        }
        
        canvas.restoreToCount(saved);
    }
}
