/*
 * Draws one of six fixed strategy icons from a single sprite sheet bitmap that is loaded once, at
 * construction. strategyIndex maps an exact strategy string to a cell index from 0 to 5, or to -1
 * for any other string. drawStrategy cuts that cell out and scales it into a square at the canvas
 * origin, reusing its rects and paint on every call.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.bravavia.zanzan.R;

public final class StrategySprite {
    public final Bitmap sprite;

    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    public final Rect srcRect = new Rect();

    public final RectF dstRect = new RectF();

    public StrategySprite(Context context) {
        sprite = TileDrawable.loadBitmap(context, R.drawable.zz_self_strategy_v46);
    }

    public static int strategyIndex(String strategy) {
        switch (strategy) {
            case "先暂停看看": return 0;
            case "请熟悉的成人陪我": return 1;
            case "把事情分成小步": return 2;
            case "说出我希望怎样做": return 3;
            case "换一种愿意的方式": return 4;
            case "暂时不选择办法": return 5;
            default: return -1;
        }
    }

    public boolean drawStrategy(Canvas canvas, String strategy, float size) {
        int index = strategyIndex(strategy);
        // Unknown strategies draw nothing, and returning false lets the caller tell that apart.
        if (index < 0) return false;
        // The sprite sheet is a grid of 3 columns by 2 rows.
        int cellWidth = sprite.getWidth() / 3;
        int cellHeight = sprite.getHeight() / 2;
        // Index 4 gives column 4 % 3 = 1 and row 4 / 3 = 1, so the source runs from cellWidth to
        // 2·cellWidth horizontally and from cellHeight to 2·cellHeight vertically.
        srcRect.set(index % 3 * cellWidth, index / 3 * cellHeight,
                (index % 3 + 1) * cellWidth, index / 3 * cellHeight + cellHeight);
        dstRect.set(0f, 0f, size, size);
        canvas.drawBitmap(sprite, srcRect, dstRect, paint);
        return true;
    }
}
