/*
 * Draws an icon drawable chosen by mode, optionally with a ButtonBackground badge on top, and
 * greys it out while the attached label is disabled. The constructor picks the icon and the badge
 * once. Each draw reapplies the colour filter and bounds, and state changes go to the icon only.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.widget.TextView;

public final class RoundedBackground extends Drawable {
    public static final int MODE_PLAIN = 0;
    public static final int MODE_SMALL = 1;
    public static final int MODE_MEDIUM = 2;
    public static final int MODE_LARGE = 3;

    public final Drawable iconDrawable;

    public final ButtonBackground  badgeDrawable;
    public final TextView label;

    public final ColorMatrixColorFilter grayscaleFilter;
    /**
     * Holds the last filter given to setColorFilter. draw puts it back on the icon whenever the
     * label is absent or enabled, because the grey filter replaces the icon's filter while the
     * label is disabled.
     */
    public ColorFilter overlayFilter;

    public RoundedBackground(Context context, int mode) {
        this(context, mode, null);
    }

    public RoundedBackground(Context context, int mode, TextView label) {
        this(context, mode, label, true);
    }

    public RoundedBackground(Context context, int mode, TextView label, boolean showBadge) {
        this.label = label;
        ColorMatrix grayscaleMatrix = new ColorMatrix();
        // Keeps 12% of the original saturation, which gives the washed-out look used for a
        // disabled label.
        grayscaleMatrix.setSaturation(0.12F);
        this.grayscaleFilter = new ColorMatrixColorFilter(grayscaleMatrix);
        // MODE_LARGE or any other non-zero mode gives the small grid.
        this.iconDrawable = mode == MODE_PLAIN
                ? new SelectableFrameDrawable(context)
                : new GridBackground(context, mode == MODE_SMALL ? GridBackground.MODE_PLAIN : mode == MODE_MEDIUM ? GridBackground.MODE_CIRCLE : GridBackground.MODE_GRID_SMALL);
        // The badge exists only in MODE_SMALL with showBadge true and a non-null label; otherwise
        // it is null and draw skips it.
        this.badgeDrawable = showBadge && mode == MODE_SMALL && label != null
                ? new ButtonBackground(label, true)
                : null;
    }

    @Override
    public boolean isStateful() {
        return true;
    }

    @Override
    public boolean onStateChange(int[] state) {
        // Only the icon receives the new state; the badge keeps whatever state it already has.
        iconDrawable.setState(state);
        invalidateSelf();
        return true;
    }

    @Override
    public void draw(Canvas canvas) {
        iconDrawable.setColorFilter(label != null && !label.isEnabled()
                ? grayscaleFilter
                : overlayFilter);
        iconDrawable.setBounds(getBounds());
        iconDrawable.draw(canvas);
        if (badgeDrawable != null) {
            badgeDrawable.setBounds(getBounds());
            badgeDrawable.draw(canvas);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        iconDrawable.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter filter) {
        overlayFilter = filter;
        iconDrawable.setColorFilter(filter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // -3 is PixelFormat.TRANSLUCENT, so callers must assume parts of the drawable are
        // see-through.
        return -3;
    }
}
