/*
 * Draws a rounded paper card inset inside its bounds, then a border over the same rectangle, with
 * an optional triangular tail on the left. One Paint serves both passes, so the style, colour and
 * alpha are set again before each one. Owner state is read only at draw time, and only when the
 * card is interactive.
 */
package com.bravavia.zanzan.ui;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.bravavia.zanzan.R;

/**
 * Paper card behind a game button or label. An interactive card follows its owner's state: a thick
 * primary stroke when selected, a darker fill while pressed, faded when disabled. A card with a
 * left tail reads as a speech bubble.
 */
public final class SelectionCardDrawable extends Drawable {
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF rect = new RectF();
    public final Path tailPath = new Path();
    public final View owner;
    public final boolean leftTail;
    public final boolean interactive;

    public SelectionCardDrawable(View owner) { this(owner, false, true); }

    public SelectionCardDrawable(View owner, boolean leftTail) { this(owner, leftTail, true); }

    public SelectionCardDrawable(View owner, boolean leftTail, boolean interactive) {
        this.owner = owner;
        this.leftTail = leftTail;
        this.interactive = interactive;
    }

    @Override public void draw(Canvas canvas) {
        float density = owner.getResources().getDisplayMetrics().density;
        Rect bounds = getBounds();
        boolean selected = interactive && owner.isSelected();
        boolean pressed = interactive && owner.isPressed();
        // With a tail the card leaves 7 dp free on the left for it; at density 2 that is a 14 px
        // inset. The 3 dp bottom inset is larger than the 1 dp on the other sides.
        float inset = leftTail ? 7f * density : density;
        rect.set(bounds.left + inset, bounds.top + density, bounds.right - density, bounds.bottom - 3f * density);
        // A disabled interactive card draws at alpha 128. setColor replaces the alpha with the
        // colour's own, so alpha is set after each colour.
        int alpha = interactive && !owner.isEnabled() ? 128 : 255;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(owner.getContext().getColor(R.color.zz_guided_paper));
        if (pressed) paint.setColor(0xFFF1E6C8);
        paint.setAlpha(alpha);
        canvas.drawRoundRect(rect, 16f * density, 16f * density, paint);
        if (leftTail) {
            // The path is reused on each draw; rewind clears the previous tail so shapes do not
            // pile up.
            tailPath.rewind();
            // The tail tip reaches bounds.left at 24 dp; it returns 2 dp inside the card edge so
            // the fill overlaps the card.
            tailPath.moveTo(rect.left, rect.top + 16f * density);
            tailPath.lineTo(bounds.left, rect.top + 24f * density);
            tailPath.lineTo(rect.left + 2f * density, rect.top + 31f * density);
            tailPath.close();
            canvas.drawPath(tailPath, paint);
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth((selected ? 3 : 1) * density);
        paint.setColor(owner.getContext().getColor(selected ? R.color.zz_form_primary : R.color.zz_guided_gold));
        paint.setAlpha(alpha);
        canvas.drawRoundRect(rect, 16f * density, 16f * density, paint);
    }

    /** The look follows the owner's state, so every state change redraws. */
    @Override public boolean onStateChange(int[] stateSet) { invalidateSelf(); return true; }

    /**
     * A card that is not interactive is not stateful, so state changes do not redraw it.
     */
    @Override public boolean isStateful() { return interactive; }

    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }

    @Override public void setAlpha(int alpha) { }

    @Override public void setColorFilter(ColorFilter filter) { }
}
