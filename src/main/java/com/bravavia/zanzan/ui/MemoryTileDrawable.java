/*
 * Draws one memory-game tile as a filled rounded rectangle, an inset rounded outline and,
 * optionally, a centred flower token. draw reads its sizes from resources on every call and scales
 * each colour's alpha by the value given to setAlpha. The outline thickens and turns the accent
 * colour when the tile is matched or active. onStateChange recomputes active from the view's
 * states and invalidates the drawable, so draw runs again.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.bravavia.zanzan.R;

public final class MemoryTileDrawable extends Drawable {
    public final Context context;      // 上下文，用于获取颜色和尺寸资源
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);   // 画笔，用于绘制
    public final PlayLabWorkshopView.TokenDrawable flower; // 花卉可绘制对象，索引为负时为null
    public final boolean matched;      // 是否匹配
    public final int flowerIndex;      // 花卉索引
    public boolean active;             // 是否活动(用于处理点击状态)
    private int alpha = 255;

    public MemoryTileDrawable(Context context, int flowerIndex, boolean matched) {
        this.context = context;
        this.flowerIndex = flowerIndex;
        this.matched = matched;
        // A negative index gives no token, and draw then skips the flower.
        this.flower = flowerIndex < 0 ? null : new PlayLabWorkshopView.TokenDrawable(context, 2, flowerIndex, null, 0);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        float stroke = context.getResources().getDimension(R.dimen.zz_px_stroke);
        // The corner radius is four stroke widths, and the fill is inset one stroke from each
        // edge.
        float r = stroke * 4.0f;
        float cl = b.left + stroke;
        float ct = b.top + stroke;
        float cr = b.right - stroke;
        float cb = b.bottom - stroke;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(context.getColor(R.color.zz_game_tile));
        // Scales the colour's own alpha by the drawable alpha, e.g. 255 * 128 / 255 = 128;
        // multiplying before dividing keeps integer division from dropping to zero.
        paint.setAlpha(paint.getAlpha() * alpha / 255);
        canvas.drawRoundRect(cl, ct, cr, cb, r, r, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(matched || active ? stroke * 2.0f : stroke);
        paint.setColor(context.getColor(matched || active ? R.color.zz_game_accent : R.color.zz_fg_gold));
        paint.setAlpha(paint.getAlpha() * alpha / 255);
        // The outline path sits one more stroke inside the filled area.
        canvas.drawRoundRect(cl + stroke, ct + stroke, cr - stroke, cb - stroke, r, r, paint);
        paint.setStyle(Paint.Style.FILL);
        if (flower != null) {
            float maxFlower = context.getResources().getDimension(R.dimen.zz_memory_flower_max);
            // The flower takes 72% of the shorter side, capped by the max dimension: a 200x150
            // tile gives 108 px unless the cap is smaller.
            float drawSize = Math.min(Math.min(b.width(), b.height()) * 0.72f, maxFlower);
            float cx = b.exactCenterX();
            float cy = b.exactCenterY();
            flower.setBounds(Math.round(cx - drawSize / 2.0f), Math.round(cy - drawSize / 2.0f),
                    Math.round(cx + drawSize / 2.0f), Math.round(cy + drawSize / 2.0f));
            flower.draw(canvas);
        }
    }

    @Override public void setAlpha(int alpha) { this.alpha = alpha; paint.setAlpha(alpha); }
    @Override public void setColorFilter(ColorFilter colorFilter) { paint.setColorFilter(colorFilter); }
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    @Override public boolean isStateful() { return true; }
    @Override public boolean onStateChange(int[] states) {
        boolean enabled = false;
        boolean pressed = false;
        for (int state : states) {
            enabled |= state == android.R.attr.state_enabled;
            // Focus counts the same as a press, so a focused enabled tile is highlighted too.
            pressed |= state == android.R.attr.state_pressed || state == android.R.attr.state_focused;
        }
        boolean nextActive = enabled && pressed;
        // Returning false when nothing changed skips the redraw.
        if (nextActive == active) {
            return false;
        }
        active = nextActive;
        invalidateSelf();
        return true;
    }
}
