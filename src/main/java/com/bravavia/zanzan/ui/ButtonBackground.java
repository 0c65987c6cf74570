/*
 * Draws a rounded card background that follows the anchor view's pressed, selected and focused
 * flags, working out its geometry on each draw from the current bounds and screen density.
 * isStateful returns true and onStateChange invalidates, so each state change of the host redraws
 * it, and draw reads the anchor's flags rather than the passed state array. Each draw paints a
 * shadow offset downward, then the fill, then an outline. For a selected anchor with the badge
 * enabled, it also paints a circle holding either a check stroke or a small dot.
 */
package com.bravavia.zanzan.ui;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.bravavia.zanzan.R;

public final class ButtonBackground extends Drawable {
    public final View anchorView;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public final RectF cardRect = new RectF();
    public final Path checkPath = new Path();
    public final boolean useCheckPath;
    public final boolean showBadge;

    public ButtonBackground(View anchorView) {
        this(anchorView, true);
    }

    public ButtonBackground(View anchorView, boolean useCheckPath) {
        this(anchorView, useCheckPath, true);
    }

    public ButtonBackground(View anchorView, boolean useCheckPath, boolean showBadge) {
        this.anchorView = anchorView;
        this.useCheckPath = useCheckPath;
        this.showBadge = showBadge;
    }

    /**
     * Resolves the resource through the anchor's context on every call, so each draw uses whatever
     * colors that context supplies at that moment.
     */
    public final int color(int id) {
        return anchorView.getContext().getColor(id);
    }

    @Override public boolean isStateful() { return true; }
    @Override public boolean onStateChange(int[] state) { invalidateSelf(); return true; }

    @Override public void draw(Canvas c) {
        float d = anchorView.getResources().getDisplayMetrics().density;
        cardRect.set(getBounds());
        // The card is inset 3 dp left and right and 4 dp top and bottom; at density 2, a 100 by 60
        // px bound gives a card from (6, 8) to (94, 52).
        cardRect.inset(d * 3f, d * 4f);
        // Pressing moves the card and its shadow together 2 dp down.
        if (anchorView.isPressed()) cardRect.offset(0f, d * 2f);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color(R.color.zz_sl_shadow));
        // The shadow is the card shape moved 3 dp down and painted first, so the fill hides all of
        // it except a strip along the bottom.
        c.drawRoundRect(cardRect.left, cardRect.top + d * 3f, cardRect.right, cardRect.bottom + d * 3f, d * 15f, d * 15f, paint);
        paint.setColor(color(anchorView.isSelected() ? R.color.zz_sl_selected : R.color.zz_sl_card));
        c.drawRoundRect(cardRect, d * 15f, d * 15f, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth((anchorView.isSelected() || anchorView.isFocused() ? 2.5f : 1.2f) * d);
        paint.setColor(color(anchorView.isSelected() ? R.color.zz_guided_green : R.color.zz_sl_edge));
        c.drawRoundRect(cardRect, d * 15f, d * 15f, paint);
        if (anchorView.isSelected() && showBadge) {
            // The badge centre sits 13 dp in from the card's top-right corner, with a 9 dp radius.
            float cx = cardRect.right - d * 13f;
            float cy = cardRect.top + d * 13f;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(color(R.color.zz_guided_green));
            c.drawCircle(cx, cy, d * 9f, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(d * 2f);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setColor(color(R.color.zz_sl_highlight));
            // The path is reused across draws, so it must be cleared before the three check points
            // are added.
            checkPath.rewind();
            checkPath.moveTo(cx - d * 4f, cy);
            checkPath.lineTo(cx - d, cy + d * 3f);
            checkPath.lineTo(cx + d * 5f, cy - d * 4f);
            if (useCheckPath) {
                c.drawPath(checkPath, paint);
            } else {
                paint.setStyle(Paint.Style.FILL);
                c.drawCircle(cx, cy, d * 3f, paint);
            }
        }
        // The paint is shared across draws and was left in stroke style, so it is reset to fill
        // before returning.
        paint.setStyle(Paint.Style.FILL);
    }

    @Override public void setAlpha(int alpha) {}
    @Override public void setColorFilter(ColorFilter colorFilter) { paint.setColorFilter(colorFilter); }
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
