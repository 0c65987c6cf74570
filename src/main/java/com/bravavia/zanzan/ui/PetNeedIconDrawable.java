/*
 * Draws item icons as vector shapes on a 100x100 grid scaled into the bounds, picking a shape
 * routine by key string. draw either forwards to the delegate built in the constructor, or
 * translates and scales the canvas, dispatches on the key and restores the canvas. Each shape
 * routine goes through set and stroke, which reset the shared paint's colour and style before
 * every shape.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.bravavia.zanzan.R;

/**
 * Draws an item icon chosen by key on a 100x100 grid. Only "h108-cat" hands drawing to a
 * CupDrawable. The paint is shared by every shape.
 */
public final class PetNeedIconDrawable extends Drawable {
    public final Context context;
    public final String key;
    public final Drawable delegate;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    public PetNeedIconDrawable(Context context, String key) {
        this.context = context;
        this.key = key;
        // A null key throws here; any key other than h108-cat leaves the delegate null and is
        // drawn by the shape routines below.
        this.delegate = key.equals("h108-cat") ? new CupDrawable(context, "\u732b") : null;
    }

    /**
     * draw does not consult this list; any unlisted key, like h108-unknown, falls through to
     * drawHint. A null key throws.
     */
    public static boolean isKnownKey(String key) {
        return key.equals("h108-cat") || key.equals("h108-water") || key.equals("h108-box")
            || key.equals("h108-drink") || key.equals("h108-food") || key.equals("h108-care")
            || key.equals("h108-perch") || key.equals("h108-ball") || key.equals("h108-unknown");
    }

    @Override
    public void draw(Canvas canvas) {
        if (delegate != null) {
            // Bounds are pushed to the delegate on each draw so it follows resizes; returning
            // before save leaves nothing to restore.
            delegate.setBounds(getBounds());
            delegate.draw(canvas);
            return;
        }
        int save = canvas.save();
        Rect bounds = getBounds();
        // Icons are drawn on a 100x100 grid centred in the bounds.
        float scale = Math.min(bounds.width(), bounds.height()) / 100f;
        // For bounds 0,0,200,100 the scale is 1 and the translate is (50, 0), so the grid spans x
        // 50 to 150 and keeps its aspect ratio.
        canvas.translate(bounds.centerX() - 50f * scale, bounds.centerY() - 50f * scale);
        canvas.scale(scale, scale);
        if (key.equals("h108-box") || key.equals("h108-water")) drawCarrier(canvas);
        else if (key.equals("h108-drink") || key.equals("h108-food")) drawBowl(canvas);
        else if (key.equals("h108-perch")) drawPerch(canvas);
        else if (key.equals("h108-care")) drawBrush(canvas);
        else if (key.equals("h108-ball")) drawBall(canvas);
        else drawHint(canvas);
        // Undoes the translate and scale so the caller's canvas matrix is unchanged.
        canvas.restoreToCount(save);
    }

    private void drawCarrier(Canvas canvas) {
        set(R.color.zz_game_roof);
        canvas.drawRoundRect(7, 22, 93, 85, 8, 8, paint);
        set(key.equals("h108-water") ? R.color.zz_bl_pants : R.color.zz_game_paper);
        canvas.drawRoundRect(12, 27, 88, 79, 5, 5, paint);
        // Water gets three lines at y 42, 54 and 66; the box gets two diagonals from the inner
        // rectangle's top corners.
        if (key.equals("h108-water")) for (int i = 0; i < 3; i++) stroke(canvas, 20, 42 + i * 12, 80, 42 + i * 12, R.color.zz_nl_sky, 3);
        else { stroke(canvas, 12, 27, 26, 41, R.color.zz_game_roof, 2); stroke(canvas, 88, 27, 74, 41, R.color.zz_game_roof, 2); }
    }

    private void drawBowl(Canvas canvas) {
        set(R.color.zz_game_roof);
        // With y pointing down, a 0 to 180 degree sweep with useCenter fills the lower half of the
        // oval as the bowl body.
        canvas.drawArc(8, 20, 92, 94, 0, 180, true, paint);
        set(R.color.zz_game_paper);
        canvas.drawOval(8, 31, 92, 59, paint);
        set(key.equals("h108-drink") ? R.color.zz_bl_pants : R.color.zz_game_sun);
        canvas.drawOval(14, 36, 86, 54, paint);
        // Five pellets at x 24, 37, 50, 63 and 76, alternating y 44 and 46.
        if (key.equals("h108-food")) { set(R.color.zz_game_roof); for (int i = 0; i < 5; i++) canvas.drawCircle(24 + i * 13, 44 + (i % 2) * 2, 4, paint); }
    }

    private void drawPerch(Canvas canvas) {
        stroke(canvas, 12, 72, 90, 35, R.color.zz_game_roof, 10);
        stroke(canvas, 52, 54, 38, 28, R.color.zz_game_roof, 7);
        set(R.color.zz_game_accent);
        canvas.drawOval(29, 15, 44, 32, paint);
        canvas.drawOval(72, 20, 90, 36, paint);
    }

    private void drawBrush(Canvas canvas) {
        set(R.color.zz_bl_cheek);
        canvas.drawCircle(32, 25, 14, paint);
        set(R.color.zz_game_accent);
        canvas.drawRoundRect(15, 42, 49, 85, 14, 14, paint);
        stroke(canvas, 47, 50, 69, 64, R.color.zz_game_accent, 10);
        set(R.color.zz_bl_cheek);
        canvas.drawCircle(69, 33, 10, paint);
        canvas.drawCircle(84, 33, 10, paint);
        Path path = new Path();
        path.moveTo(60, 36); path.lineTo(76, 56); path.lineTo(93, 36); path.close();
        canvas.drawPath(path, paint);
    }

    private void drawBall(Canvas canvas) {
        set(R.color.zz_bl_shirt);
        canvas.drawCircle(50, 50, 35, paint);
        stroke(canvas, 23, 29, 77, 71, R.color.zz_game_paper, 5);
        stroke(canvas, 30, 78, 72, 22, R.color.zz_game_paper, 5);
    }

    private void drawHint(Canvas canvas) {
        set(R.color.zz_reading_paper);
        canvas.drawRoundRect(16, 10, 84, 92, 8, 8, paint);
        set(R.color.zz_game_ink);
        // The arc needs STROKE, so the style is set back to FILL for the dot; the width of 8 stays
        // until the next stroke call.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(8);
        canvas.drawArc(34, 25, 66, 52, 180, 260, false, paint);
        canvas.drawLine(50, 52, 50, 63, paint);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(50, 76, 4, paint);
    }

    /**
     * set leaves the style at FILL, but drawLine ignores style and uses the width and round cap.
     */
    public void stroke(Canvas canvas, float x1, float y1, float x2, float y2, int color, float width) {
        set(color); paint.setStrokeWidth(width); paint.setStrokeCap(Paint.Cap.ROUND); canvas.drawLine(x1, y1, x2, y2, paint);
    }

    /**
     * Resetting to FILL on every colour change keeps a STROKE style from one shape leaking into
     * the next fill.
     */
    public void set(int color) { paint.setStyle(Paint.Style.FILL); paint.setColor(context.getColor(color)); }

    /**
     * Forwarded to both the shared paint and the delegate, so both drawing paths honour them.
     */
    @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); if (delegate != null) delegate.setAlpha(alpha); }
    @Override public void setColorFilter(ColorFilter colorFilter) { paint.setColorFilter(colorFilter); if (delegate != null) delegate.setColorFilter(colorFilter); }
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
