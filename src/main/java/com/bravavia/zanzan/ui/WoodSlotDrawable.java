/*
 * Paints a raised wooden slot face whose look follows the host view's pressed, enabled, selected
 * and focus states, read at each draw rather than from the state array. A dark base, a gradient
 * top lifted above it and a paper inset are stacked in that order. A gold outline is added when
 * the view is selected, pressed or focused.
 */
package com.bravavia.zanzan.ui;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.bravavia.zanzan.R;

/** Wooden button/slot face with a paper inset, drawn from the host view's state. */
public final class WoodSlotDrawable extends Drawable {
    public final View view;
    public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final int paperIndex;
    public int alpha = 255;

    public WoodSlotDrawable(View view, int paperIndex) {
        this.view = view;
        this.paperIndex = paperIndex;
    }

    public final int color(int resource) {
        return view.getContext().getColor(resource);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float density = view.getResources().getDisplayMetrics().density;
        boolean pressed = view.isPressed();
        // The top face is lifted by 6 dp, or 2 dp when pressed, exposing less dark base so it
        // looks pushed down; e.g. density 2 gives 12 px or 4 px.
        float depth = pressed ? 2f * density : 6f * density;
        RectF outer = new RectF(
                bounds.left + 2f * density,
                bounds.top + 2f * density,
                bounds.right - 2f * density,
                bounds.bottom - 2f * density);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(color(R.color.zz_mw_wood_dark));
        // Disabled halves the alpha by integer division, e.g. 255 becomes 127.
        fillPaint.setAlpha(view.isEnabled() ? alpha : alpha / 2);
        canvas.drawRoundRect(outer, 16f * density, 16f * density, fillPaint);

        RectF top = new RectF(outer.left, outer.top, outer.right, outer.bottom - depth);
        fillPaint.setShader(new LinearGradient(
                0, top.top, 0, top.bottom,
                color(R.color.zz_mw_wood_light), color(R.color.zz_mw_wood), Shader.TileMode.CLAMP));
        canvas.drawRoundRect(top, 15f * density, 15f * density, fillPaint);
        // Shader cleared so the paper inset and outline draw in plain colours.
        fillPaint.setShader(null);

        // A negative paperIndex uses the reading paper colour; otherwise
        // WoodTileDrawable.toneColor supplies a colour resource for that index.
        fillPaint.setColor(color(paperIndex < 0
                ? R.color.zz_reading_paper
                : WoodTileDrawable.toneColor(paperIndex)));
        fillPaint.setAlpha(view.isEnabled() ? alpha : alpha / 2);
        canvas.drawRoundRect(
                top.left + 4f * density,
                top.top + 4f * density,
                top.right - 4f * density,
                top.bottom - 4f * density,
                12f * density,
                12f * density,
                fillPaint);

        // The outline traces the top face and shares its 15 dp corners.
        if (view.isSelected() || pressed || view.hasFocus()) {
            fillPaint.setStyle(Paint.Style.STROKE);
            fillPaint.setStrokeWidth(3f * density);
            fillPaint.setColor(color(R.color.zz_fg_gold));
            fillPaint.setAlpha(view.isEnabled() ? alpha : alpha / 2);
            canvas.drawRoundRect(top, 15f * density, 15f * density, fillPaint);
            fillPaint.setStyle(Paint.Style.FILL);
        }
    }

    @Override
    public boolean onStateChange(int[] state) {
        // Any state change repaints, because draw reads the view's own state.
        invalidateSelf();
        return true;
    }

    @Override
    public boolean isStateful() {
        return true;
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        fillPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
