/*
 * Draws the small game pictures (stars, fences, cards, compasses, bushes, stones and similar) onto
 * an Android Canvas. Some shapes are built here from ovals, rounded rectangles, lines and paths.
 * Others are handed to a ToyRenderer or a SceneBackgroundPainter after their bounds are worked out
 * from a centre and a size. Every local primitive shares the one mutable paint, and each one
 * resets fill style, shader and colour through applyFill before drawing. Colour arguments are
 * colour resource ids, not ARGB values, and are resolved through the context on each call.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.bravavia.zanzan.R;

public final class GameIconPainter {
    public final Context context;

    public final ToyRenderer shapeDrawer;

    public final ZanIconViews.SceneBackgroundPainter coinDrawer;

    public GameIconPainter(Context context) {
        this.context = context;
        this.shapeDrawer = new ToyRenderer(context);
        this.coinDrawer = new ZanIconViews.SceneBackgroundPainter(context);
    }

    /**
     * Shared by every drawing call and changed by each one, so one painter must not draw from more
     * than one thread at a time. applyFill resets style, shader and colour, but stroke width and
     * cap stay as the last call set them.
     */
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public void fillRoundRect(Canvas canvas, float left, float top, float right, float bottom, float r, int color) {
        applyFill(color);
        canvas.drawRoundRect(left, top, right, bottom, r, r, paint);
    }

    /**
     * The bounds are not centred on (cx, cy): they span 0.55r to the left and 0.50r to the right,
     * and 0.68r above and 0.32r below.
     */
    public void drawCloud(Canvas canvas, float cx, float cy, float radius, float elapsedSeconds) {
        float left = cx - radius * 0.55f;
        float top = cy - radius * 0.68f;
        float right = cx + radius * 0.50f;
        float bottom = cy + radius * 0.32f;
        shapeDrawer.drawGameToy(canvas, 0, left, top, right, bottom);
    }

    /**
     * Draws a ground shadow first, then a darker copy of the star shifted down by 13% of size,
     * then the star on top of it, so a raised edge shows below. A checked star gets a check mark
     * and an unchecked one gets a small cream highlight.
     */
    public void drawStar(Canvas canvas, float cx, float cy, float size, boolean checked) {
        fillOval(canvas,
                cx - size * 0.80f,
                cy + size * 0.70f,
                cx + size * 0.80f,
                cy + size * 0.95f,
                R.color.zz_ps_shadow);
        // Five-pointed star: alternating outer and inner vertices
        Path path = new Path();
        for (int i = 0; i < 10; i++) {
            // The angle starts at -π/2, straight up in canvas coordinates where y grows downward,
            // and steps by π/5 (36°). Even steps use the outer radius and odd steps the inner one,
            // giving five tips: i=0 lands at (cx, cy - size), and i=1 at 0.47·size along -54°.
            double angle = -Math.PI / 2 + i * Math.PI / 5;
            float radius = i % 2 == 0 ? size : size * 0.47f;
            float x = cx + (float) Math.cos(angle) * radius;
            float y = cy + (float) Math.sin(angle) * radius;
            if (i == 0) {
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
        }
        path.close();
        applyFill(checked ? R.color.zz_ps_hill : R.color.zz_ps_gold_dark);
        float edgeThickness = size * 0.13f;
        // Saving and restoring limits the translate to the back copy, so the front star is drawn
        // at its true position.
        canvas.save();
        canvas.translate(0, edgeThickness);
        canvas.drawPath(path, paint);
        canvas.restore();
        applyFill(checked ? R.color.zz_ps_grass : R.color.zz_ps_gold);
        canvas.drawPath(path, paint);
        if (checked) {
            // This is the corner of the check mark, joining a short stroke from the left with a
            // longer stroke rising to the right.
            float midX = cx - size * 0.06f;
            float midY = cy + size * 0.23f;
            drawStrokeLine(canvas,
                    cx - size * 0.32f,
                    cy,
                    midX,
                    midY,
                    edgeThickness,
                    R.color.zz_ps_leaf_dark);
            drawStrokeLine(canvas,
                    midX,
                    midY,
                    cx + size * 0.40f,
                    cy - size * 0.28f,
                    edgeThickness,
                    R.color.zz_ps_leaf_dark);
        } else {
            fillOval(canvas,
                    cx - size * 0.18f,
                    cy - size * 0.43f,
                    cx + size * 0.03f,
                    cy - size * 0.12f,
                    R.color.zz_ps_cream);
        }
    }

    public void drawFence(Canvas canvas, float width, float y, float postHeight) {
        int posts = 24;
        for (int i = 0; i < posts; i++) {
            // Dividing by posts - 1 puts the first post at x = 0 and the last at x = width. For
            // width 230 the spacing is 10 px, and the last post reaches 0.12·postHeight past
            // width.
            float x = i * width / (posts - 1);
            fillRoundRect(canvas,
                    x,
                    y - postHeight * 0.22f,
                    x + postHeight * 0.12f,
                    y + postHeight * 0.22f,
                    postHeight * 0.035f,
                    R.color.zz_ps_wood);
        }
        // The two rails are drawn after the posts, so they lie over them, at y ∓ 0.10·postHeight.
        drawStrokeLine(canvas,
                0,
                y - postHeight * 0.10f,
                width,
                y - postHeight * 0.10f,
                postHeight * 0.045f,
                R.color.zz_ps_ink);
        drawStrokeLine(canvas,
                0,
                y + postHeight * 0.10f,
                width,
                y + postHeight * 0.10f,
                postHeight * 0.045f,
                R.color.zz_ps_ink);
    }

    public void drawCard(Canvas canvas, RectF bounds, int index, boolean selected, float elapsedSeconds) {
        // For a non-negative index this alternates the toy between 1 and 2. Java's remainder of a
        // negative odd index is -1, which gives 0.
        shapeDrawer.drawGameToy(
                canvas,
                (index % 2) + 1,
                bounds.left,
                bounds.top,
                bounds.right,
                bounds.bottom);
        if (selected) {
            // The outline is set up by hand because it needs STROKE, which applyFill would
            // override. Style goes back to FILL afterwards so later paint users start from a fill.
            paint.setShader(null);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(resolveColor(R.color.zz_ps_gold));
            paint.setStrokeWidth(bounds.width() * 0.020f);
            // The outline covers the upper part of the card: it is inset 8% of the width on each
            // side and runs from 10% to 59% of the height.
            canvas.drawRoundRect(bounds.left + bounds.width() * 0.080f,
                    bounds.top + bounds.height() * 0.100f,
                    bounds.right - bounds.width() * 0.080f,
                    bounds.top + bounds.height() * 0.590f,
                    bounds.width() * 0.040f,
                    bounds.width() * 0.040f,
                    paint);
            paint.setStyle(Paint.Style.FILL);
        }
    }

    /**
     * Draws three concentric rings at radii size, 0.66·size and 0.30·size, then a needle from the
     * centre 0.56·size long. The angle is in radians: 0 points right, and positive values turn
     * clockwise because canvas y grows downward.
     */
    public void drawCompass(Canvas canvas, float cx, float cy, float size, float angle) {
        fillOval(canvas,
                cx - size,
                cy - size,
                cx + size,
                cy + size,
                R.color.zz_ps_ink);
        fillOval(canvas,
                cx - size * 0.66f,
                cy - size * 0.66f,
                cx + size * 0.66f,
                cy + size * 0.66f,
                R.color.zz_ps_cream);
        fillOval(canvas,
                cx - size * 0.30f,
                cy - size * 0.30f,
                cx + size * 0.30f,
                cy + size * 0.30f,
                R.color.zz_ps_blue);
        drawStrokeLine(canvas,
                cx,
                cy,
                cx + (float) Math.cos(angle) * size * 0.56f,
                cy + (float) Math.sin(angle) * size * 0.56f,
                size * 0.12f,
                R.color.zz_ps_blue_dark);
    }

    public void drawBadge(Canvas canvas, float cx, float cy) {
        coinDrawer.drawMeadow(canvas, cx, cy, cy * 0.43f);
    }

    public void fillOval(Canvas canvas, float left, float top, float right, float bottom, int color) {
        applyFill(color);
        canvas.drawOval(left, top, right, bottom, paint);
    }

    /**
     * drawLine always strokes, whatever style applyFill set. The width and round cap set here stay
     * on the paint after the call.
     */
    public void drawStrokeLine(Canvas canvas, float x1, float y1, float x2, float y2, float width, int color) {
        applyFill(color);
        paint.setStrokeWidth(width);
        paint.setStrokeCap(Paint.Cap.ROUND);
        canvas.drawLine(x1, y1, x2, y2, paint);
    }

    // coords holds x,y pairs of the polygon's vertices
    public void fillPolygon(Canvas canvas, int color, float... coords) {
        applyFill(color);
        Path path = new Path();
        path.moveTo(coords[0], coords[1]);
        for (int i = 2; i < coords.length; i += 2) {
            path.lineTo(coords[i], coords[i + 1]);
        }
        path.close();
        canvas.drawPath(path, paint);
    }

    public void applyFill(int color) {
        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(resolveColor(color));
    }

    public int resolveColor(int resourceId) {
        // Context.getColor throws Resources.NotFoundException for an id that is not a colour
        // resource.
        return context.getColor(resourceId);
    }

    public void drawBush(Canvas canvas, float cx, float cy, float stemHeight, float shakeOffset) {
        // A positive shakeOffset lifts the bush by a tenth of stemHeight per unit. With stemHeight
        // 100 and shakeOffset 1, y = cy - 10, and the box runs from y - 64 to y + 46 and from cx -
        // 50 to cx + 50.
        float y = cy - shakeOffset * stemHeight * 0.1f;
        float left = cx - stemHeight * 0.50f;
        float top = y - stemHeight * 0.64f;
        float size = stemHeight * 0.50f;
        float right = cx + size;
        float bottom = y + stemHeight * 0.46f;
        shapeDrawer.drawGameToy(canvas, 4, left, top, right, bottom);
    }

    public void drawStone(Canvas canvas, float cx, float cy, float radius) {
        shapeDrawer.drawCreationToy(canvas, 4, cx, cy, radius * 1.25f);
    }

    public void drawFlower(Canvas canvas, float cx, float cy, float petalLength) {
        shapeDrawer.drawCreationToy(canvas, 2, cx, cy, petalLength * 1.30f);
    }

    public void drawDot(Canvas canvas, float cx, float cy, float radius) {
        // Halving makes the box a square whose side equals radius, not twice radius. For radius 20
        // the box is 20×20 around the centre.
        float halfSize = radius * 0.5f;
        shapeDrawer.drawGameToy(
                canvas,
                3,
                cx - halfSize,
                cy - halfSize,
                cx + halfSize,
                cy + halfSize);
    }

    public void drawBlob(Canvas canvas, float cx, float cy, float capWidth) {
        shapeDrawer.drawCreationToy(canvas, 1, cx, cy, capWidth * 2.0f);
    }
}
