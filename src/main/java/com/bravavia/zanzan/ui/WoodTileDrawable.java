/*
 * Paints a wooden tile behind a view. Its body height and coloured top band depend on the tone,
 * and it adds a small paper mark, a paper label card and a gold outline when the view is active.
 * Each draw reads the display density and the view's enabled, selected, pressed and focus state
 * from the view itself. isStateful returning true and onStateChange invalidating make sure state
 * changes trigger that repaint. The drawable's alpha is kept in a field and applied by hand to
 * each part, because every setColor call resets the paint's alpha.
 */
package com.bravavia.zanzan.ui;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.widget.TextView;

import com.bravavia.zanzan.R;

public final class WoodTileDrawable extends Drawable {
    public final android.view.View view;
    public final int tone;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public int alpha = 255;

    public WoodTileDrawable(android.view.View view, int tone) {
        this.view = view;
        this.tone = tone;
    }

    /**
     * Clamps tone into 0..4, so -1 maps to berry and 9 maps to violet.
     */
    public static int toneColor(int tone) {
        int[] colors = {R.color.zz_tone_berry, R.color.zz_tone_apricot,
                R.color.zz_tone_leaf, R.color.zz_tone_lake, R.color.zz_tone_violet};
        return colors[Math.max(0, Math.min(colors.length - 1, tone))];
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float width = bounds.width();
        float height = bounds.height();
        float density = view.getResources().getDisplayMetrics().density;
        float left = bounds.left + 3f * density;
        float right = bounds.right - 3f * density;
        float bottom = bounds.bottom - 4f * density;
        // A higher tone raises the tile's top: tone 0 starts at half the height, and tone 4 starts
        // at 0.08 of it. The tone is not clamped here.
        float top = bounds.top + height * (0.5f - tone * 0.105f);
        // The corner radius is 22% of the width, capped at 12dp, so a 40dp-wide tile gets 8.8dp.
        float radius = Math.min(width * 0.22f, 12f * density);
        float bodyBottom = bottom - 5f * density;
        paint.setAlpha(view.isEnabled() ? alpha : alpha / 2);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color(R.color.zz_mw_wood_dark));
        paint.setAlpha(view.isEnabled() ? alpha : alpha / 2);
        // A dark slab, shifted 5dp down, shows below the body's bottom edge, which stops 5dp
        // higher.
        canvas.drawRoundRect(left, top + 5f * density, right, bottom, radius, radius, paint);
        // The body's gradient runs left to right from light wood to wood, and the paint's alpha
        // still scales the shader.
        paint.setShader(new LinearGradient(left, 0, right, 0,
                color(R.color.zz_mw_wood_light), color(R.color.zz_mw_wood), Shader.TileMode.CLAMP));
        canvas.drawRoundRect(left, top, right, bodyBottom, radius, radius, paint);
        paint.setShader(null);
        paint.setColor(color(toneColor(tone)));
        paint.setAlpha(view.isEnabled() ? alpha : alpha / 2);
        // The tone band's height is the smaller of 31dp and 22% of the bounds' height.
        canvas.drawRoundRect(left, top, right,
                top + Math.min(31f * density, height * 0.22f), radius, radius, paint);
        // The paper parts use the full alpha, even when the view is disabled.
        paint.setColor(color(R.color.zz_game_paper));
        paint.setAlpha(alpha);
        float stemX = (left + right) / 2f;
        float stemTop = top + 14f * density;
        canvas.drawOval(stemX - 7f * density, stemTop, stemX + 2f * density,
                stemTop + 6f * density, paint);
        paint.setStrokeWidth(2f * density);
        canvas.drawLine(stemX + density, stemTop + 3f * density,
                stemX + density, stemTop - 7f * density, paint);
        canvas.drawLine(stemX + density, stemTop - 7f * density,
                stemX + 7f * density, stemTop - 5f * density, paint);
        // The card is sized to one line of the TextView's font, or to 24dp for other views.
        float labelHeight = view instanceof TextView
                ? ((TextView) view).getPaint().getFontSpacing() : 24f * density;
        float cardLeft = left + 4f * density;
        // The card runs from 14dp plus one label height above the bottom down to 8dp above it.
        float cardTop = bottom - 14f * density - labelHeight;
        float cardRight = right - 4f * density;
        float cardBottom = bottom - 8f * density;
        paint.setColor(color(R.color.zz_game_paper));
        paint.setAlpha(alpha);
        canvas.drawRoundRect(cardLeft, cardTop, cardRight, cardBottom,
                10f * density, 10f * density, paint);
        // Draws a gold ring 1dp outside the tile while the view is selected, pressed or focused,
        // then sets the style back to fill.
        if (view.isSelected() || view.isPressed() || view.hasFocus()) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(3f * density);
            paint.setColor(color(R.color.zz_fg_gold));
            paint.setAlpha(alpha);
            canvas.drawRoundRect(left - density, top - density, right + density, bottom + density,
                    radius, radius, paint);
            paint.setStyle(Paint.Style.FILL);
        }
    }

    public final int color(int color) {
        return view.getContext().getColor(color);
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        // The filter stays on the shared paint, so it applies to every part of later draws.
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Rounded corners and the stored alpha leave transparent pixels, so the tile is never
        // opaque.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public boolean isStateful() {
        return true;
    }

    @Override
    public boolean onStateChange(int[] state) {
        // The state array is not read here, because draw queries the view directly. The method
        // always asks for a redraw.
        invalidateSelf();
        return true;
    }
}
