/*
 * Paints a square picture card for a string key, either by handing off to a matching specialised
 * drawable or by drawing simple vector shapes itself. The constructor picks the delegate once;
 * draw then either forwards its bounds to that delegate or maps a 100x100 design space onto the
 * bounds and calls drawKind. drawKind chooses one branch by key and builds the picture from the
 * small shape helpers. Every helper goes through applyFill, so all shapes share one Paint whose
 * color, alpha and style are reset before each shape. setAlpha and setColorFilter reach both that
 * Paint and any delegate.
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

import org.json.JSONObject;

public final class CardDrawable extends Drawable {
    public final Context context;
    public final String kind;
    /**
     * Shared by every shape, so stroke width, cap, style and filter set by one shape stay on it
     * until the next shape changes them.
     */
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public final Drawable delegate;
    /**
     * Alpha from setAlpha, range 0 to 255, used by applyFill to scale each shape's color alpha.
     */
    private int fillAlpha = 255;

    public CardDrawable(Context context, String kind) {
        this.context = context;
        this.kind = kind;
        // The first matching test wins, so a key known to PetNeedIconDrawable never reaches the
        // other checks. A null delegate means drawKind does the drawing, and kind must then be
        // non-null because drawKind calls methods on it.
        delegate = PetNeedIconDrawable.isKnownKey(kind)
                ? new PetNeedIconDrawable(context, kind)
                : kind.equals("seed")
                ? new TreeSeedDrawable(context)
                : AnimalDrawable.nameToIndex(kind) >= 0
                ? new AnimalDrawable(context, kind)
                : null;
    }

    @Override
    public void draw(Canvas canvas) {
        // The delegate gets this drawable's current bounds on every draw, so later bound changes
        // still reach it.
        if (delegate != null) {
            delegate.setBounds(getBounds());
            delegate.draw(canvas);
            return;
        }
        // The translate and scale below are undone through this save count, so the caller's canvas
        // matrix is left unchanged.
        int save = canvas.save();
        Rect bounds = getBounds();
        // Uses the largest centered square so the picture keeps its proportions. For example,
        // bounds 200 by 120 give size 120, a shift of (40, 0) and a scale of 1.2, so design point
        // (100, 100) lands at (160, 120).
        float size = Math.min(bounds.width(), bounds.height());
        canvas.translate(bounds.centerX() - size / 2f, bounds.centerY() - size / 2f);
        canvas.scale(size / 100f, size / 100f);
        drawKind(canvas);
        canvas.restoreToCount(save);
    }

    /** Draws the picture for {@link #kind} on a 100x100 canvas. */
    public final void drawKind(Canvas canvas) {
        // The key must split into exactly three parts, for example "leaf177:a:b" gives outline "a"
        // and edge "b". String.split drops trailing empty parts, so "leaf177:a:" yields two parts
        // and falls through to the default plant at the end.
        if (kind.startsWith("leaf177:")) {
            String[] parts = kind.split(":");
            if (parts.length == 3) {
                JSONObject spec = new JSONObject();
                PlayLabWorkshopView.putJson(spec, "outline", parts[1]);
                PlayLabWorkshopView.putJson(spec, "edge", parts[2]);
                PlayLabWorkshopView.putJson(spec, "color", "#46965a");
                InquiryRenderer.drawShape(canvas, paint, spec, 0);
                return;
            }
        }
        // Wings come first so the legs and body drawn afterwards cover their inner edges. The ant
        // gets no wings.
        if (kind.equals("ant") || kind.equals("bee") || kind.equals("butterfly") || kind.equals("insect")) {
            if (!kind.equals("ant")) {
                drawEllipse(canvas, 29, 8, 62, 48, kind.equals("butterfly") ? R.color.zz_bl_shirt : R.color.zz_nl_sky);
                drawEllipse(canvas, 47, 52, 78, 88, kind.equals("butterfly") ? R.color.zz_bl_cheek : R.color.zz_nl_sky);
                drawEllipse(canvas, 29, 52, 62, 92, kind.equals("butterfly") ? R.color.zz_bl_shirt : R.color.zz_nl_sky);
                drawEllipse(canvas, 47, 12, 78, 48, kind.equals("butterfly") ? R.color.zz_bl_cheek : R.color.zz_nl_sky);
            }
            // The loop draws three two-segment legs on each side. For side -1 and i = 0, the knee
            // is at (40, 33), reached from (47, 47), and the foot is at (34, 24). For side 1 and i
            // = 2, the knee is at (56, 75) and the foot at (54, 84).
            for (int side : new int[]{-1, 1}) {
                for (int i = 0; i < 3; i++) {
                    float x = 40 + i * 8;
                    float y = 50 + side * (17 + i * 4);
                    drawStroke(canvas, 47, 50 + i * 3 - 3, x, y, R.color.zz_game_ink, 2.3f);
                    drawStroke(canvas, x, y, 34 + i * 10, y + side * 9, R.color.zz_game_ink, 2.3f);
                }
            }
            // Drawn in order abdomen, thorax, then head, so each part overlaps the one before.
            // Only the bee's abdomen uses the sun color.
            drawEllipse(canvas, 57, 38, 86, 62, kind.equals("bee") ? R.color.zz_game_sun : R.color.zz_game_roof);
            drawEllipse(canvas, 39, 40, 61, 60, R.color.zz_game_roof);
            drawDot(canvas, 29, 50, 12, R.color.zz_game_roof);
            drawStroke(canvas, 24, 40, 14, 27, R.color.zz_game_ink, 2f);
            drawStroke(canvas, 33, 40, 34, 24, R.color.zz_game_ink, 2f);
            drawEye(canvas, 24, 47);
            if (kind.equals("bee")) {
                // The two stripes at x 66 and 75 lie inside the abdomen ellipse, which spans x 57
                // to 86.
                drawStroke(canvas, 66, 40, 66, 60, R.color.zz_game_ink, 3f);
                drawStroke(canvas, 75, 41, 75, 59, R.color.zz_game_ink, 3f);
            }
            return;
        }
        if (kind.equals("spider") || kind.equals("tarantula")) {
            for (int side : new int[]{-1, 1}) {
                // Draws four legs per side. Knees sit 23 units above or below the center line and
                // feet 36 units. The first two legs bend toward the head and the last two away
                // from it. The tarantula only differs by its thicker stroke.
                for (int leg = 0; leg < 4; leg++) {
                    float x = 23 + leg * 10;
                    float y = 44 + leg * 4;
                    drawStroke(canvas, 38, y, x, 50 + side * 23, R.color.zz_game_ink, kind.equals("tarantula") ? 4f : 2.5f);
                    drawStroke(canvas, x, 50 + side * 23, x + (leg < 2 ? -9 : 9), 50 + side * 36, R.color.zz_game_ink, kind.equals("tarantula") ? 4f : 2.5f);
                }
            }
            drawEllipse(canvas, 46, 29, 87, 72, R.color.zz_game_roof);
            drawEllipse(canvas, 23, 35, 54, 65, R.color.zz_game_roof);
            drawEye(canvas, 28, 43);
            drawEye(canvas, 28, 56);
        } else if (kind.equals("goldfish") || kind.equals("carp")) {
            // The tail comes first so the body ellipse covers its base.
            drawPolygon(canvas, R.color.zz_bl_shirt, 72, 48, 96, 24, 96, 75);
            drawEllipse(canvas, 9, 28, 82, 72, R.color.zz_bl_shirt);
            drawPolygon(canvas, R.color.zz_game_roof, 43, 32, 51, 13, 62, 34);
            drawPolygon(canvas, R.color.zz_game_roof, 44, 64, 57, 83, 66, 65);
            drawEye(canvas, 24, 43);
            // The gill arc needs STROKE style. applyFill sets FILL, so the style is switched after
            // it and restored afterwards. The arc runs from -70 to 70 degrees, so it bulges toward
            // the tail.
            applyFill(R.color.zz_game_roof);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2f);
            canvas.drawArc(24, 34, 43, 66, -70, 140, false, paint);
            paint.setStyle(Paint.Style.FILL);
        } else if (kind.equals("whale")) {
            drawEllipse(canvas, 7, 29, 77, 78, R.color.zz_bl_pants);
            // The tail is a five-point polygon joined to the right end of the body. The lighter
            // belly ellipse goes over the body before the fin.
            drawPolygon(canvas, R.color.zz_bl_pants, 67, 46, 93, 29, 87, 52, 98, 62, 69, 64);
            drawEllipse(canvas, 17, 55, 66, 74, R.color.zz_nl_sky);
            drawPolygon(canvas, R.color.zz_bl_pants, 40, 61, 59, 88, 64, 62);
            drawEye(canvas, 22, 48);
            drawStroke(canvas, 36, 28, 34, 12, R.color.zz_bl_pants, 3f);
            drawStroke(canvas, 34, 12, 26, 7, R.color.zz_bl_pants, 3f);
            drawStroke(canvas, 34, 12, 43, 8, R.color.zz_bl_pants, 3f);
        } else if (kind.equals("bat")) {
            // The wings are one twelve-point outline drawn behind the body, head and ears.
            drawPolygon(canvas, R.color.zz_game_rock, 50, 38, 25, 15, 3, 57, 19, 49, 24, 67, 38, 59, 50, 76, 62, 59, 76, 67, 81, 49, 97, 57, 75, 15);
            drawEllipse(canvas, 42, 32, 58, 81, R.color.zz_game_roof);
            drawDot(canvas, 50, 30, 13, R.color.zz_game_roof);
            drawPolygon(canvas, R.color.zz_game_roof, 38, 26, 37, 7, 47, 21);
            drawPolygon(canvas, R.color.zz_game_roof, 53, 21, 63, 7, 62, 26);
            drawDot(canvas, 45, 29, 2, R.color.zz_game_paper);
            drawDot(canvas, 55, 29, 2, R.color.zz_game_paper);
        } else if (kind.equals("penguin")) {
            drawEllipse(canvas, 25, 13, 75, 85, R.color.zz_game_ink);
            drawEllipse(canvas, 34, 34, 67, 80, R.color.zz_game_paper);
            drawEllipse(canvas, 15, 39, 33, 72, R.color.zz_game_ink);
            drawEllipse(canvas, 67, 39, 85, 72, R.color.zz_game_ink);
            drawPolygon(canvas, R.color.zz_bl_shirt, 45, 35, 55, 35, 50, 43);
            drawDot(canvas, 40, 27, 3, R.color.zz_game_paper);
            drawDot(canvas, 60, 27, 3, R.color.zz_game_paper);
            drawEllipse(canvas, 25, 82, 48, 93, R.color.zz_bl_shirt);
            drawEllipse(canvas, 52, 82, 75, 93, R.color.zz_bl_shirt);
        } else if (kind.equals("sparrow") || kind.equals("duck") || kind.equals("bird")) {
            drawPolygon(canvas, R.color.zz_game_roof, 21, 56, 4, 42, 12, 70);
            // The duck gets a paper body and an accent head; sparrow and bird use the roof color
            // for both.
            drawEllipse(canvas, 17, 39, 78, 79, kind.equals("duck") ? R.color.zz_game_paper : R.color.zz_game_roof);
            drawDot(canvas, 71, 36, 19, kind.equals("duck") ? R.color.zz_game_accent : R.color.zz_game_roof);
            drawPolygon(canvas, R.color.zz_bl_shirt, 85, 32, 99, 40, 85, 45);
            drawEllipse(canvas, 28, 46, 63, 67, R.color.zz_bl_shirt);
            drawStroke(canvas, 36, 52, 57, 58, R.color.zz_game_roof, 2f);
            drawStroke(canvas, 35, 57, 53, 64, R.color.zz_game_roof, 2f);
            drawEye(canvas, 76, 33);
            drawStroke(canvas, 37, 75, 32, 91, R.color.zz_bl_shirt, 3f);
            drawStroke(canvas, 60, 75, 63, 91, R.color.zz_bl_shirt, 3f);
            drawStroke(canvas, 26, 92, 39, 92, R.color.zz_bl_shirt, 3f);
            drawStroke(canvas, 56, 92, 70, 92, R.color.zz_bl_shirt, 3f);
        } else if (kind.equals("rabbit")) {
            for (int i = 0; i < 4; i++) {
                drawStroke(canvas, 25 + i * 15, 64, 21 + i * 16, 88, R.color.zz_v14_animal_edge, 9f);
                drawStroke(canvas, 25 + i * 15, 64, 21 + i * 16, 87, R.color.zz_v14_animal_coat, 6f);
            }
            drawEllipse(canvas, 14, 38, 83, 77, R.color.zz_v14_animal_edge);
            drawEllipse(canvas, 16, 40, 81, 75, R.color.zz_v14_animal_coat);
            drawDot(canvas, 12, 51, 10, R.color.zz_v14_animal_edge);
            drawDot(canvas, 12, 51, 8, R.color.zz_game_paper);
            drawEllipse(canvas, 60, 1, 74, 31, R.color.zz_v14_animal_edge);
            drawEllipse(canvas, 77, 1, 91, 31, R.color.zz_v14_animal_edge);
            drawEllipse(canvas, 62, 3, 72, 29, R.color.zz_v14_animal_coat);
            drawEllipse(canvas, 79, 3, 89, 29, R.color.zz_v14_animal_coat);
            drawEllipse(canvas, 65, 7, 69, 25, R.color.zz_bl_cheek);
            drawEllipse(canvas, 82, 7, 86, 25, R.color.zz_bl_cheek);
            drawDot(canvas, 75, 34, 19, R.color.zz_v14_animal_edge);
            drawDot(canvas, 75, 34, 17, R.color.zz_v14_animal_coat);
            drawEllipse(canvas, 71, 36, 94, 51, R.color.zz_game_paper);
            drawEye(canvas, 80, 30);
            drawDot(canvas, 91, 41, 3, R.color.zz_bl_cheek);
            drawStroke(canvas, 90, 45, 86, 47, R.color.zz_v14_animal_edge, 1.4f);
        } else if (kind.equals("fox")) {
            for (int i = 0; i < 4; i++) {
                drawStroke(canvas, 25 + i * 15, 64, 21 + i * 16, 88, R.color.zz_bl_shirt, 8f);
            }
            drawEllipse(canvas, 15, 39, 82, 76, R.color.zz_bl_shirt);
            drawDot(canvas, 75, 34, 18, R.color.zz_bl_shirt);
            drawPolygon(canvas, R.color.zz_bl_shirt, 60, 27, 61, 3, 74, 22);
            drawPolygon(canvas, R.color.zz_bl_shirt, 76, 20, 88, 2, 90, 30);
            drawPolygon(canvas, R.color.zz_bl_shirt, 19, 56, 1, 37, 4, 76, 24, 70);
            drawEye(canvas, 80, 30);
            drawDot(canvas, 91, 41, 3, R.color.zz_game_roof);
        } else if (kind.equals("frog")) {
            // Both sides are mirrored around x = 50 by side. For side -1 the back leg runs from
            // (37, 56) to (18, 71) and then to (28, 83).
            for (int side : new int[]{-1, 1}) {
                drawStroke(canvas, 50 + side * 13, 56, 50 + side * 32, 71, R.color.zz_game_accent, 8f);
                drawStroke(canvas, 50 + side * 32, 71, 50 + side * 22, 83, R.color.zz_game_accent, 7f);
                drawStroke(canvas, 50 + side * 14, 43, 50 + side * 33, 55, R.color.zz_game_accent, 5f);
            }
            drawEllipse(canvas, 25, 30, 75, 67, R.color.zz_game_accent);
            drawDot(canvas, 35, 26, 12, R.color.zz_game_accent);
            drawDot(canvas, 65, 26, 12, R.color.zz_game_accent);
            drawDot(canvas, 35, 24, 7, R.color.zz_game_paper);
            drawDot(canvas, 65, 24, 7, R.color.zz_game_paper);
            drawEye(canvas, 35, 24);
            drawEye(canvas, 65, 24);
        } else if (kind.equals("snake")) {
            // The body is a stroked path, so the style, width and cap are set by hand after
            // applyFill, and FILL is restored before the head. Width 12 and the round cap stay on
            // the paint, but drawStroke sets its own width.
            applyFill(R.color.zz_game_accent);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(12f);
            paint.setStrokeCap(Paint.Cap.ROUND);
            Path path = new Path();
            path.moveTo(13, 80);
            path.cubicTo(88, 83, 2, 42, 64, 44);
            path.cubicTo(89, 41, 87, 20, 70, 21);
            canvas.drawPath(path, paint);
            paint.setStyle(Paint.Style.FILL);
            drawEllipse(canvas, 56, 10, 83, 32, R.color.zz_game_accent);
            drawEye(canvas, 64, 17);
        } else if (kind.equals("pond") || kind.equals("stream") || kind.equals("spring")) {
            drawEllipse(canvas, 5, 38, 95, 82, R.color.zz_bl_pants);
            for (int i = 0; i < 3; i++) {
                // Draws three ripple lines, each 7 units lower than the one before.
                drawStroke(canvas, 22 + i * 8, 54 + i * 7, 67 + i * 5, 54 + i * 7, R.color.zz_nl_sky, 2f);
            }
            drawStroke(canvas, 13, 44, 12, 17, R.color.zz_game_accent, 4f);
            drawStroke(canvas, 12, 30, 3, 18, R.color.zz_game_accent, 3f);
        } else if (kind.equals("space")) {
            drawEllipse(canvas, 4, 35, 96, 81, R.color.zz_game_line);
            for (int i = 0; i < 3; i++) {
                // Each of the three sprouts is a vertical line with a side twig, spaced 24 units
                // apart.
                drawStroke(canvas, 25 + i * 24, 63, 25 + i * 24, 45, R.color.zz_game_accent, 2f);
                drawStroke(canvas, 25 + i * 24, 55, 19 + i * 24, 49, R.color.zz_game_accent, 2f);
            }
        } else if (kind.equals("shelter")) {
            drawPolygon(canvas, R.color.zz_game_roof, 4, 55, 50, 12, 96, 55);
            // These rect calls use the paint directly, so applyFill must come first to set the
            // color and FILL style.
            applyFill(R.color.zz_game_roof);
            canvas.drawRect(15, 50, 85, 89, paint);
            applyFill(R.color.zz_game_paper);
            canvas.drawRoundRect(35, 56, 65, 89, 13, 13, paint);
        } else if (kind.equals("food") || kind.equals("seed")) {
            for (int i = 0; i < 5; i++) {
                // i % 2 alternates the five seeds between two rows 15 units apart.
                drawEllipse(canvas, 14 + i * 13, 35 + (i % 2) * 15, 28 + i * 13, 58 + (i % 2) * 15, R.color.zz_game_roof);
            }
        } else if (kind.equals("leaves") || kind.equals("meadow") || kind.equals("grass")) {
            for (int i = 0; i < 5; i++) {
                drawStroke(canvas, 15 + i * 16, 84, 12 + i * 16, 29 + (i % 2) * 14, R.color.zz_game_accent, 4f);
                drawEllipse(canvas, 7 + i * 16, 41, 23 + i * 16, 65, R.color.zz_game_accent);
            }
        } else if (kind.equals("tree") || kind.equals("canopy")) {
            drawStroke(canvas, 50, 85, 50, 29, R.color.zz_game_roof, 12f);
            for (int i = 0; i < 3; i++) {
                // Three leaf circles of radius 24 at x 28, 50 and 72, the middle one 8 units
                // lower.
                drawDot(canvas, 28 + i * 22, 30 + (i % 2) * 8, 24, R.color.zz_game_accent);
            }
            drawStroke(canvas, 50, 60, 28, 41, R.color.zz_game_roof, 5f);
        } else if (kind.equals("bush")) {
            for (int i = 0; i < 3; i++) {
                drawDot(canvas, 25 + i * 25, 54 - (i % 2) * 17, 23, R.color.zz_game_accent);
            }
            for (int i = 0; i < 5; i++) {
                drawDot(canvas, 20 + i * 14, 47 + (i % 2) * 18, 4, R.color.zz_bl_cheek);
            }
        } else {
            // Reached by every key that matches no branch above, including unknown keys, so any
            // other kind gets a stem with two leaves.
            drawStroke(canvas, 50, 91, 50, 25, R.color.zz_game_accent, 5f);
            drawEllipse(canvas, 15, 48, 51, 65, R.color.zz_game_accent);
            drawEllipse(canvas, 49, 35, 83, 53, R.color.zz_game_accent);
            if (kind.equals("sunflower")) {
                for (int i = 0; i < 8; i++) {
                    // Places eight petals every 45 degrees at radius 19 around (50, 23). For i = 2
                    // the angle is pi/2, which gives (50, 42). The center disk drawn after covers
                    // the inner petal edges.
                    double angle = i * Math.PI / 4;
                    drawDot(canvas, 50 + (float) Math.cos(angle) * 19, 23 + (float) Math.sin(angle) * 19, 10, R.color.zz_game_sun);
                }
                drawDot(canvas, 50, 23, 13, R.color.zz_game_roof);
            }
        }
    }

    /**
     * Fills a circle after applyFill has set color, alpha and style.
     */
    public final void drawDot(Canvas canvas, float cx, float cy, float radius, int colorRes) {
        applyFill(colorRes);
        canvas.drawCircle(cx, cy, radius, paint);
    }

    /**
     * Canvas.drawLine ignores the paint style, so the FILL set by applyFill still yields a stroked
     * line of the given width.
     */
    public final void drawStroke(Canvas canvas, float x1, float y1, float x2, float y2, int colorRes, float width) {
        applyFill(colorRes);
        paint.setStrokeWidth(width);
        paint.setStrokeCap(Paint.Cap.ROUND);
        canvas.drawLine(x1, y1, x2, y2, paint);
    }

    public final void drawEllipse(Canvas canvas, float left, float top, float right, float bottom, int colorRes) {
        applyFill(colorRes);
        canvas.drawOval(left, top, right, bottom, paint);
    }

    /**
     * points holds x,y pairs and the outline is closed back to the first point. It needs at least
     * one pair and an even count, otherwise indexing past the end throws.
     */
    public final void drawPolygon(Canvas canvas, int colorRes, float... points) {
        applyFill(colorRes);
        Path path = new Path();
        path.moveTo(points[0], points[1]);
        for (int i = 2; i < points.length; i += 2) {
            path.lineTo(points[i], points[i + 1]);
        }
        path.close();
        canvas.drawPath(path, paint);
    }

    /**
     * Every eye is the same ink dot of radius 3.
     */
    public final void drawEye(Canvas canvas, float x, float y) {
        drawDot(canvas, x, y, 3, R.color.zz_game_ink);
    }

    /**
     * setColor replaces the paint alpha with the color's own alpha, which is then scaled by
     * fillAlpha. An opaque color with fillAlpha 128 ends at 255 * 128 / 255 = 128. A color with
     * alpha 128 ends at 64.
     */
    public final void applyFill(int colorRes) {
        paint.setColor(resolveColor(colorRes));
        paint.setAlpha(paint.getAlpha() * fillAlpha / 255);
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Context.getColor throws Resources.NotFoundException for an id that is not a color resource.
     */
    public final int resolveColor(int colorRes) {
        return context.getColor(colorRes);
    }

    /**
     * Stores the value for applyFill, which rescales every later shape; the paint alpha set here
     * is replaced at the next applyFill.
     */
    @Override public void setAlpha(int alpha) {
        fillAlpha = alpha;
        paint.setAlpha(alpha);
        if (delegate != null) {
            delegate.setAlpha(alpha);
        }
    }

    /**
     * The filter stays on the shared paint, so it applies to every shape drawn afterwards.
     */
    @Override public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        if (delegate != null) {
            delegate.setColorFilter(colorFilter);
        }
    }

    /**
     * Reported as translucent whatever the alpha, because the shapes leave the parts of the square
     * they do not cover transparent.
     */
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
