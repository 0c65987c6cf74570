/*
 * Has two modes fixed at construction. onBoundsChange caches the size and center and, in ray mode,
 * builds one ray path and two gradient shaders. draw then repeats that path in rotation around a
 * hub circle, or in dotted mode lays out leaf props in a grid. Nothing is drawn until bounds are
 * set, because size starts at 0.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import com.bravavia.zanzan.R;

import androidx.core.graphics.ColorUtils;

/**
 * 绘制 count + 5 条渐变射线环绕中心圆的放射图形；
 * dotted 模式下改为按网格排列 count 个叶片道具。
 */
public final class SunburstDrawable extends Drawable {
    public final Context context;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public final Path rayPath = new Path();
    public final int count;
    public final boolean dotted;
    public final LeafPropsRenderer dotRenderer;
    /**
     * Stays null until onBoundsChange runs in ray mode.
     */
    public Shader rayShader;
    public Shader hubShader;
    public float centerX;
    public float centerY;
    public float size;

    public SunburstDrawable(Context context, int count, boolean dotted) {
        this.context = context;
        this.count = count;
        this.dotted = dotted;
        dotRenderer = new LeafPropsRenderer(context);
    }

    @Override
    public void draw(Canvas canvas) {
        // A negative count or empty bounds draws nothing.
        if (count < 0 || size <= 0.0f) {
            return;
        }
        if (dotted) {
            // Makes a near-square grid: count 5 gives 3 columns and 2 rows, with pitch size / 3;
            // count 0 gives a 1 by 1 grid and no props.
            int columns = Math.max(1, (int) Math.ceil(Math.sqrt(count)));
            int rows = Math.max(1, (count + columns - 1) / columns);
            float pitch = size / Math.max(columns, rows);
            for (int i = 0; i < count; i++) {
                // The grid is centered on the bounds: with 3 columns the left edges sit at -1.5,
                // -0.5 and 0.5 pitches from the center.
                float left = centerX + ((i % columns) - columns / 2.0f) * pitch;
                float top = centerY + ((i / columns) - rows / 2.0f) * pitch;
                // Each prop is inset 10% of the pitch on both sides and fills 94% of the pitch in
                // height.
                dotRenderer.drawLeafProp(
                        canvas, 1,
                        left + pitch * 0.10f, top,
                        left + pitch * 0.90f, top + pitch * 0.94f);
            }
            return;
        }
        // Count 3 gives 8 rays, spaced 45 degrees apart.
        int rayCount = count + 5;
        paint.setShader(rayShader);
        for (int i = 0; i < rayCount; i++) {
            int save = canvas.save();
            // Each rotation is undone before the next, so the angles do not add up.
            canvas.rotate(360.0f * i / rayCount, centerX, centerY);
            canvas.drawPath(rayPath, paint);
            canvas.restoreToCount(save);
        }
        paint.setShader(hubShader);
        canvas.drawCircle(centerX, centerY, size * 0.16f, paint);
        paint.setShader(null);
    }

    @Override
    public void onBoundsChange(Rect bounds) {
        size = Math.min(bounds.width(), bounds.height());
        centerX = bounds.exactCenterX();
        centerY = bounds.exactCenterY();
        if (dotted || count < 0 || size <= 0.0f) {
            return;
        }
        // The base color is chosen by count mod 6; count 7 picks the second entry.
        int base = context.getColor(new int[] {
                R.color.zz_sort_red,
                R.color.zz_sort_blue,
                R.color.zz_sort_yellow,
                R.color.zz_workshop_purple,
                R.color.zz_workshop_teal,
                R.color.zz_workshop_orange
        }[Math.floorMod(count, 6)]);
        // The inner color is blended 50% toward paper, and the outer color 22% toward ink.
        int inner = ColorUtils.blendARGB(
                base, context.getColor(R.color.zz_game_paper), 0.50f);
        int outer = ColorUtils.blendARGB(
                base, context.getColor(R.color.zz_fg_ink), 0.22f);
        float radius = size * 0.47f;
        int rayCount = count + 5;
        // Rays are narrower once there are more than 7 of them, that is when count is above 2.
        float halfWidth = size * (rayCount > 7 ? 0.105f : 0.145f);
        rayPath.rewind();
        // The path is a petal pointing straight up from the center to the radius, made of two
        // cubic curves that bulge halfWidth to each side. It uses absolute coordinates, so it must
        // be rebuilt whenever the bounds change.
        rayPath.moveTo(centerX, centerY);
        rayPath.cubicTo(
                centerX - halfWidth, centerY - radius * 0.5f,
                centerX - halfWidth, centerY - radius,
                centerX, centerY - radius);
        rayPath.cubicTo(
                centerX + halfWidth, centerY - radius,
                centerX + halfWidth, centerY - radius * 0.5f,
                centerX, centerY);
        rayPath.close();
        // The gradient spans the unrotated petal's box and turns with the canvas for each ray.
        rayShader = new LinearGradient(
                centerX - halfWidth, centerY - radius, centerX + halfWidth, centerY,
                inner, outer, Shader.TileMode.CLAMP);
        // The hub highlight is shifted up and left, and its radius of 0.17 size reaches just past
        // the 0.16 hub.
        hubShader = new RadialGradient(
                centerX - size * 0.035f, centerY - size * 0.035f, size * 0.17f,
                context.getColor(R.color.zz_game_paper),
                context.getColor(R.color.zz_fg_gold),
                Shader.TileMode.CLAMP);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
