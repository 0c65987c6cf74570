/*
 * Draws toy pictures cut from two sprite sheets onto a Canvas, reusing one Paint and one pair of
 * source and destination rectangles on every call, so a single renderer is not meant for
 * concurrent drawing.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.bravavia.zanzan.R;

public final class ToyRenderer {
    /**
     * Source rectangles in the game sheet, indexed 0–5 by drawGameToy; any other index throws
     * ArrayIndexOutOfBoundsException.
     */
    public static final Rect[] toySpriteRects = {
            new Rect(15, 65, 518, 480), new Rect(558, 104, 985, 478), new Rect(1063, 104, 1487, 478),
            new Rect(76, 546, 453, 940), new Rect(527, 477, 990, 976), new Rect(1040, 522, 1496, 943)
    };

    public final Context context;
    public final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    public final Rect srcRect = new Rect();
    public final RectF dstRect = new RectF();

    public ToyRenderer(Context context) { this.context = context; }

    public void drawCreationToy(Canvas canvas, int index, float cx, float cy, float size) {
        Bitmap bitmap = TileDrawable.loadBitmap(context, R.drawable.zz_creation_toys_v31);
        // Cells are 512 px in a three-column grid: index 4 gives column 1, row 1, which is the
        // source rectangle (512, 512, 1024, 1024).
        srcRect.set((index % 3) * 512, (index / 3) * 512, ((index % 3) + 1) * 512, ((index / 3) + 1) * 512);
        dstRect.set(cx - size / 2f, cy - size / 2f, cx + size / 2f, cy + size / 2f);
        // Alpha is set on every draw because the Paint is shared.
        paint.setAlpha(255);
        canvas.drawBitmap(bitmap, srcRect, dstRect, paint);
    }

    public void drawGameToy(Canvas canvas, int index, float left, float top, float right, float bottom) {
        paint.setAlpha(255);
        dstRect.set(left, top, right, bottom);
        canvas.drawBitmap(TileDrawable.loadBitmap(context, R.drawable.zz_game_toys_v31), toySpriteRects[index], dstRect, paint);
    }
}
