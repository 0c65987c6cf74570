/*
 * Draws two bitmap resources that are decoded once and kept in static fields, so every instance
 * shares them. One is a background stretched over a given width and height. The other is a sheet
 * of ten stickers laid out in 5 columns and 2 rows. drawSticker cuts one cell from that sheet,
 * keeps the cell's aspect ratio, centres it on a point and rotates it by quarter turns. The
 * srcRect and dstRect fields are reused on every draw.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.bravavia.zanzan.R;

public final class StickerRenderer {
    public static Bitmap stickerBitmap;
    public static Bitmap seaBitmap;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public final Rect srcRect = new Rect();
    public final RectF dstRect = new RectF();

    public StickerRenderer(Context context) {
        loadBitmaps(context);
    }

    public static synchronized void loadBitmaps(Context context) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decoding without density scaling keeps the bitmap at its pixel size, so the grid
        // arithmetic below works on the real cell sizes.
        options.inScaled = false;
        if (stickerBitmap == null) {
            stickerBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.zz_discovery_stickers_v17, options);
        }
        if (seaBitmap == null) {
            seaBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.zz_discovery_sea_v17, options);
        }
    }

    public void drawSea(Canvas canvas, float width, float height) {
        if (seaBitmap == null) return;
        srcRect.set(0, 0, seaBitmap.getWidth(), seaBitmap.getHeight());
        dstRect.set(0, 0, width, height);
        canvas.drawBitmap(seaBitmap, srcRect, dstRect, paint);
    }

    public void drawSticker(Canvas canvas, int index, float center_x, float center_y, float drawWidth, int turns) {
        // A missing bitmap or an index outside 0..9 draws nothing.
        if (stickerBitmap == null || index < 0 || index >= 10) return;
        // Index 7, for example, gives column 2, row 1.
        int column = index % 5, row = index / 5;
        srcRect.set(
            Math.round(stickerBitmap.getWidth() * column / 5f),
            Math.round(stickerBitmap.getHeight() * row / 2f),
            Math.round(stickerBitmap.getWidth() * (column + 1) / 5f),
            Math.round(stickerBitmap.getHeight() * (row + 1) / 2f)
        );
        // Index 9 drops the top 8% of its cell; a 200-px-tall cell has its top moved down 16 px.
        if (index == 9) srcRect.top += Math.round(srcRect.height() * 0.08f);
        // A cell of 200x160 drawn 120 wide becomes 96 tall.
        float drawHeight = drawWidth * srcRect.height() / srcRect.width();
        dstRect.set(center_x - drawWidth / 2f, center_y - drawHeight / 2f, center_x + drawWidth / 2f, center_y + drawHeight / 2f);
        int save = canvas.save();
        // Each turn rotates 90 degrees about the centre, and negative turns rotate the other way.
        canvas.rotate(turns * 90, center_x, center_y);
        canvas.drawBitmap(stickerBitmap, srcRect, dstRect, paint);
        canvas.restoreToCount(save);
    }
}
