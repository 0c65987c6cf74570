/*
 * Draws the mascot icon from the zz_pig_moods string array, centered in a square that fits the
 * drawable's bounds, optionally over a wood-colored circle. The constructor sets up the animator
 * and the paint once, and draw reuses them for every frame.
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

/** 吉祥物心情图标，可选木色圆形底。 */
public final class MoodDrawable extends Drawable {
    public final MascotAnimator resources = new MascotAnimator();
    public final String[] moods;
    public final boolean showCircle;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Resources are handed to the animator before reset() is called; the mood strings are loaded
     * once here and passed to every draw.
     */
    public MoodDrawable(Context context, boolean showCircle) {
        this.showCircle = showCircle;
        resources.setResources(context.getResources());
        moods = context.getResources().getStringArray(R.array.zz_pig_moods);
        resources.reset();
        paint.setColor(context.getColor(R.color.zz_room_wood));
    }

    @Override public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // Example: 200x160 bounds give size 160 and a shift of 20 px right and 0 down, so the
        // square sits centered in the bounds.
        float size = Math.min(bounds.width(), bounds.height());
        int save = canvas.save();
        canvas.translate(bounds.centerX() - size / 2f, bounds.centerY() - size / 2f);
        if (showCircle) canvas.drawCircle(size / 2f, size / 2f, size * .47f, paint);
        resources.draw(canvas, size / 2f, size * .95f, size * .72f, false, moods, false);
        canvas.restoreToCount(save);
    }
    @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
    @Override public void setColorFilter(ColorFilter colorFilter) { paint.setColorFilter(colorFilter); }
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    @Override public int getIntrinsicWidth() { return 160; }
    @Override public int getIntrinsicHeight() { return 160; }
}
