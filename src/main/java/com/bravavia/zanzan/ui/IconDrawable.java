/*
 * Draws a small named icon into its bounds. Names that ToolDrawable recognises are handed to a
 * ToolDrawable delegate built on first use. Every other name is painted by hand in a 100×100
 * design space that is translated and scaled onto the bounds, and names with no hand-drawn branch
 * fall through to an ArtDrawable. All hand-drawn shapes share one Paint, which setPaintColor
 * recolours and resets to fill before each shape, folding the drawable's alpha into the colour's
 * own alpha. Alpha and colour filter are kept so they can reach the delegate whether it already
 * exists or is created later.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.bravavia.zanzan.R;

public final class IconDrawable extends Drawable {
    public final String name;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public final Context context;
    /**
     * Created on the first draw of a ToolDrawable name and reused afterwards; stays null for
     * hand-drawn names.
     */
    public Drawable delegate;
    /**
     * Drawable-level alpha, 0 to 255, applied on top of each colour's alpha by setPaintColor
     * rather than by the paint alone.
     */
    private int iconAlpha = 255;
    public IconDrawable(Context context, String name) {
        this.context = context;
        this.name = name;
    }
    public void drawDot(Canvas canvas, float cx, float cy, float radius, int color) {
        setPaintColor(color);
        canvas.drawCircle(cx, cy, radius, paint);
    }
    /**
     * Takes a colour resource ID, not a colour value. The resolved colour's alpha is scaled by
     * iconAlpha with integer division: a colour with alpha 128 at iconAlpha 128 gives 128*128/255
     * = 64. The style is reset to FILL so a STROKE set for an earlier shape does not carry over.
     */
    public void setPaintColor(int color) {
        int resolved = context.getColor(color);
        paint.setColor(resolved);
        paint.setAlpha(Color.alpha(resolved) * iconAlpha / 255);
        paint.setStyle(Paint.Style.FILL);
    }
    /**
     * drawLine ignores the paint style, so the FILL style set by setPaintColor still yields a line
     * of the given width; that width stays on the paint for later calls.
     */
    public void drawStroke(Canvas canvas, float x1, float y1, float x2, float y2, int color, float width) {
        setPaintColor(color);
        paint.setStrokeWidth(width);
        paint.setStrokeCap(Paint.Cap.ROUND);
        canvas.drawLine(x1, y1, x2, y2, paint);
    }
    /**
     * The 7-unit corner radius is in design units, so it grows with the bounds.
     */
    public void drawRoundedRect(Canvas canvas, float left, float top, float right, float bottom, int color) {
        setPaintColor(color);
        canvas.drawRoundRect(left, top, right, bottom, 7f, 7f, paint);
    }
    @Override public void draw(Canvas canvas) {
        // Names known to ToolDrawable are drawn by it.
        if (ToolDrawable.spriteIndex(name) >= 0) {
            // The delegate copies the current alpha and colour filter when it is created, because
            // setAlpha and setColorFilter only forward to a delegate that already exists.
            if (delegate == null) { delegate = new ToolDrawable(context, name); delegate.setAlpha(iconAlpha); delegate.setColorFilter(paint.getColorFilter()); }
            // Bounds are copied on every draw so that resizing this drawable also resizes the
            // delegate; returning here skips the canvas save, so nothing needs restoring.
            delegate.setBounds(getBounds()); delegate.draw(canvas); return;
        }
        Rect bounds = getBounds();
        // Saved so the translate and scale below are undone after the icon is drawn.
        int saved = canvas.save();
        canvas.translate(bounds.left, bounds.top);
        // Maps the 0..100 design coordinates onto the bounds: with bounds 200 wide and 50 tall,
        // design point (50, 50) lands 100 across and 25 down from the top-left corner.
        canvas.scale(bounds.width() / 100f, bounds.height() / 100f);
        if (name.equals("water") || name.equals("juice")) {
            setPaintColor(name.equals("juice") ? R.color.zz_so_orange : R.color.zz_so_blue);
            Path drop = new Path();
            drop.moveTo(50, 5); drop.cubicTo(24, 45, 7, 64, 27, 83);
            drop.cubicTo(45, 102, 81, 90, 80, 66); drop.cubicTo(79, 50, 58, 19, 50, 5);
            canvas.drawPath(drop, paint);
            // A short paper-coloured stroke over the filled drop acts as a highlight.
            drawStroke(canvas, 35, 61, 32, 71, R.color.zz_game_paper, 5f);
        } else if (name.equals("cloud")) {
            drawDot(canvas, 30, 40, 21, R.color.zz_line); drawDot(canvas, 54, 26, 24, R.color.zz_line);
            drawDot(canvas, 75, 43, 21, R.color.zz_line); drawRoundedRect(canvas, 21, 40, 80, 58, R.color.zz_line);
            // Three parallel slanted strokes under the cloud, starting at x 29, 51 and 73.
            for (int index = 0; index < 3; index++) drawStroke(canvas, 29 + index * 22, 68, 24 + index * 22, 85, R.color.zz_so_blue, 6f);
        } else if (name.equals("bird")) {
            setPaintColor(R.color.zz_so_blue); canvas.drawOval(12, 35, 74, 79, paint);
            drawDot(canvas, 68, 29, 20, R.color.zz_so_blue); drawDot(canvas, 76, 25, 3, R.color.zz_game_ink);
            setPaintColor(R.color.zz_sf_gold); Path beak = new Path(); beak.moveTo(84, 30); beak.lineTo(100, 36); beak.lineTo(82, 39); beak.close();
            canvas.drawPath(beak, paint); drawStroke(canvas, 36, 74, 32, 91, R.color.zz_game_ink, 4f); drawStroke(canvas, 56, 74, 59, 91, R.color.zz_game_ink, 4f);
        } else if (name.equals("dog") || name.equals("cat")) {
            drawDot(canvas, 50, 53, 30, R.color.zz_sf_gold); setPaintColor(R.color.zz_sf_gold);
            if (name.equals("dog")) { canvas.drawOval(10, 15, 31, 70, paint); canvas.drawOval(70, 15, 91, 70, paint); }
            else { Path ears = new Path(); ears.moveTo(20, 36); ears.lineTo(20, 3); ears.lineTo(44, 30); ears.moveTo(57, 30); ears.lineTo(80, 3); ears.lineTo(81, 36); ears.close(); canvas.drawPath(ears, paint); }
            drawDot(canvas, 40, 48, 4, R.color.zz_game_ink); drawDot(canvas, 62, 48, 4, R.color.zz_game_ink); drawDot(canvas, 51, 65, 6, R.color.zz_game_ink);
        } else if (name.equals("ball") || name.equals("fruit")) {
            drawDot(canvas, 50, 54, 35, name.equals("ball") ? R.color.zz_so_purple : R.color.zz_sf_red); drawStroke(canvas, 23, 31, 74, 79, R.color.zz_game_paper, 4f);
        } else if (name.equals("pompom")) {
            // Sixteen steps of PI/8 go once round the circle; each angle gets a wide red spoke
            // from radius 18 to 40 with a thin paper-coloured line from 11 to 27 drawn over it.
            drawDot(canvas, 50, 50, 28, R.color.zz_sf_red); for (int index = 0; index < 16; index++) { double angle = index * Math.PI / 8; float cos = (float) Math.cos(angle); float sin = (float) Math.sin(angle); drawStroke(canvas, 50 + cos * 18, 50 + sin * 18, 50 + cos * 40, 50 + sin * 40, R.color.zz_sf_red, 7f); drawStroke(canvas, 50 + cos * 11, 50 + sin * 11, 50 + cos * 27, 50 + sin * 27, R.color.zz_game_paper, 2f); }
        } else if (name.equals("block")) { drawRoundedRect(canvas, 17, 21, 83, 87, R.color.zz_so_orange); drawStroke(canvas, 20, 39, 80, 39, R.color.zz_game_paper, 4f); }
        else if (name.equals("clue")) { for (int index = 0; index < 8; index++) drawDot(canvas, 14 + index * 29 % 76, 17 + index * 37 % 67, 4 + index % 4, R.color.zz_game_roof); }
        else if (name.equals("brush")) { drawRoundedRect(canvas, 39, 5, 61, 63, R.color.zz_game_roof); drawRoundedRect(canvas, 19, 58, 81, 78, R.color.zz_sf_gold); for (int index = 0; index < 7; index++) drawStroke(canvas, 22 + index * 9, 77, 22 + index * 9, 97, R.color.zz_game_roof, 5f); }
        else if (name.equals("scoop")) { drawStroke(canvas, 51, 42, 51, 94, R.color.zz_game_ink, 9f); setPaintColor(R.color.zz_so_blue); canvas.drawOval(22, 3, 79, 56, paint); }
        else if (name.equals("tongs")) { drawStroke(canvas, 50, 7, 19, 88, R.color.zz_game_ink, 8f); drawStroke(canvas, 50, 7, 81, 88, R.color.zz_game_ink, 8f); drawRoundedRect(canvas, 9, 75, 31, 94, R.color.zz_so_blue); drawRoundedRect(canvas, 70, 75, 92, 94, R.color.zz_so_blue); }
        else if (name.equals("hand")) { for (int side = 0; side < 2; side++) { canvas.save(); canvas.rotate(side == 0 ? -20 : 20, 50, 50); int x = side * 29 + 20; drawRoundedRect(canvas, x, 33, x + 26, 91, R.color.zz_sf_gold); for (int index = 0; index < 3; index++) drawRoundedRect(canvas, x + index * 9, 10 + index * 3, x + index * 9 + 7, 60, R.color.zz_sf_gold); canvas.restore(); } }
        else if (name.equals("clock")) { drawDot(canvas, 50, 50, 40, R.color.zz_game_paper); setPaintColor(R.color.zz_game_ink); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(5); canvas.drawCircle(50, 50, 40, paint); drawStroke(canvas, 50, 50, 50, 23, R.color.zz_game_ink, 5f); drawStroke(canvas, 50, 50, 69, 58, R.color.zz_game_ink, 5f); }
        else {
            // Only "flower" is swapped for a fixed string; any other unmatched name is passed to
            // ArtDrawable unchanged.
            ArtDrawable fallback = new ArtDrawable(context, name.equals("flower") ? "\u82b1" : name);
            // The 0..100 bounds are in the already scaled design space, so the fallback fills this
            // drawable's bounds.
            fallback.setBounds(0, 0, 100, 100); fallback.draw(canvas);
        }
        // Undoes the translate and scale applied above.
        canvas.restoreToCount(saved);
    }    @Override public void setAlpha(int alpha) { iconAlpha = alpha; paint.setAlpha(alpha);
        if (delegate != null) { delegate.setAlpha(alpha); } }
    /**
     * Stored on the paint so that a delegate created later can copy it.
     */
    @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter);
        if (delegate != null) { delegate.setColorFilter(filter); } }
    /**
     * Always reported as translucent, whatever the alpha.
     */
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
