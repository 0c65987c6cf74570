/*
 * Draws wooden scenery pieces onto a Canvas in a local frame where 100 units equal the requested
 * size: a panelled body in closed or open form, a rotated handle, and a bowl. Each of these draw
 * methods first calls beginFrame, which saves the canvas, moves the origin to (x, y), scales the
 * frame and resets the paint. Each then restores to the returned save count. One Paint, Path and
 * RectF are shared by every call, so each step sets the style, shader and color it needs.
 * drawDecor instead hands a box around (x, y) to ToyRenderer.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;

import com.bravavia.zanzan.R;

public final class ObstaclePainter {
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public final Path clipPath = new Path();
    public final LinearGradient woodGradient = new LinearGradient(-20, -20, 25, 25, new int[]{0xFFFFE79B, 0xFFD8962B, 0xFFFFD66A}, null, Shader.TileMode.CLAMP);
    public final LinearGradient bodyGradient = new LinearGradient(0, -16, 0, 20, 0xFFAA7951, 0xFF765035, Shader.TileMode.CLAMP);
    public final Bitmap woodBitmap;
    public final Rect woodSrcRect;
    public final RectF rect = new RectF();
    public final ToyRenderer drawer;

    public ObstaclePainter(Context context) {
        drawer = new ToyRenderer(context);
        woodBitmap = TileDrawable.loadBitmap(context, R.drawable.zz_learning_wood);
        // Samples only the middle three fifths of the texture's width and its middle third of
        // height; a 500x300 bitmap gives the source rectangle (100, 100, 400, 200).
        woodSrcRect = new Rect(woodBitmap.getWidth() / 5, woodBitmap.getHeight() / 3, woodBitmap.getWidth() * 4 / 5, woodBitmap.getHeight() * 2 / 3);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    /**
     * Returns the save count the caller must pass to restoreToCount. With size 50 the scale is
     * 0.5, so a local coordinate of 37 lands 18.5 px from the anchor. The paint is reset because
     * the previous call may have left a shader or stroke style on it.
     */
    public final int beginFrame(Canvas canvas, float x, float y, float size) {
        int save = canvas.save();
        canvas.translate(x, y);
        float scale = size / 100f;
        canvas.scale(scale, scale);
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(null);
        paint.setAlpha(255);
        return save;
    }

    public void drawBody(Canvas canvas, float x, float y, float size, boolean closed) {
        int save = beginFrame(canvas, x, y, size);
        // The two outer side panels are drawn in both variants.
        drawWoodPanel(canvas, -37, -33, -26, 32);
        drawWoodPanel(canvas, 26, -33, 37, 32);
        if (closed) {
            drawWoodPanel(canvas, -32, -21, -23, 24);
            drawWoodPanel(canvas, 23, -21, 32, 24);
        } else {
            // Index -1 to 1 gives three 12-unit slats spanning -23..-11, -6..6 and 11..23.
            for (int index = -1; index <= 1; index++) drawWoodPanel(canvas, index * 17 - 6, -25, index * 17 + 6, 27);
            drawWoodPanel(canvas, -31, -15, 31, -7);
            drawWoodPanel(canvas, -31, 12, 31, 20);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(0xFF80501E);
            paint.setStrokeWidth(3);
            canvas.drawRoundRect(-5, -7, 5, 4, 5, 5, paint);
            paint.setStyle(Paint.Style.FILL);
            // The shader replaces the paint's color for this fill and is cleared again before the
            // solid dark details that follow.
            paint.setShader(woodGradient);
            canvas.drawRoundRect(-9, -1, 9, 14, 3, 3, paint);
            paint.setShader(null);
            paint.setColor(0xFF80501E);
            canvas.drawCircle(0, 5, 2, paint);
            canvas.drawRect(-1, 5, 1, 9, paint);
        }
        // Two green ovals under the outer panels are drawn for both variants.
        paint.setColor(0xFF698F40);
        canvas.drawOval(-39, 23, -24, 33, paint);
        canvas.drawOval(24, 23, 39, 33, paint);
        canvas.restoreToCount(save);
    }

    public void drawHandle(Canvas canvas, float x, float y, float size) {
        int save = beginFrame(canvas, x, y, size);
        // Rotation is about the frame origin, which beginFrame placed at (x, y).
        canvas.rotate(-40);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(0xFF80501E);
        // The stem is stroked twice, 12 wide in dark brown and then 8 wide with the gradient,
        // leaving a 2-unit dark border on each side.
        paint.setStrokeWidth(12);
        drawStem(canvas);
        paint.setShader(woodGradient);
        paint.setStrokeWidth(8);
        drawStem(canvas);
        paint.setShader(null);
        paint.setColor(0xFFFFEDAC);
        paint.setStrokeWidth(2);
        canvas.drawArc(-12, -31, 12, -7, 195, 125, false, paint);
        paint.setStyle(Paint.Style.FILL);
        canvas.restoreToCount(save);
    }

    /**
     * Uses whatever stroke settings the caller put on the paint: a ring at the top, a vertical
     * shaft, and two short bars to its right.
     */
    public final void drawStem(Canvas canvas) {
        canvas.drawCircle(0, -19, 12, paint);
        canvas.drawLine(0, -5, 0, 28, paint);
        canvas.drawLine(0, 19, 10, 19, paint);
        canvas.drawLine(0, 28, 10, 28, paint);
    }

    public void drawBowl(Canvas canvas, float x, float y, float size) {
        int save = beginFrame(canvas, x, y, size);
        paint.setColor(0xFF6A4A33);
        // The darker oval reaches 5 units lower than the gradient oval drawn over it, so it shows
        // as a rim along the bottom.
        canvas.drawOval(-33, -21, 33, 24, paint);
        paint.setShader(bodyGradient);
        canvas.drawOval(-31, -21, 31, 19, paint);
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.8f);
        // Alpha 0x88 makes both highlight arcs semi-transparent.
        paint.setColor(0x88E8BD87);
        canvas.drawArc(-23, -11, 23, 10, 15, 120, false, paint);
        canvas.drawArc(-13, -5, 13, 7, 185, 130, false, paint);
        paint.setStyle(Paint.Style.FILL);
        canvas.restoreToCount(save);
    }

    /**
     * Overwrites the shared rect, so callers must not rely on its earlier contents.
     */
    public final void drawWoodPanel(Canvas canvas, float left, float top, float right, float bottom) {
        rect.set(left, top, right, bottom);
        int save = canvas.save();
        clipPath.rewind();
        clipPath.addRoundRect(rect, 3, 3, Path.Direction.CW);
        // The clip rounds the bitmap's corners and is undone before the border is stroked, so the
        // 1.2-unit outline is not cut off. The paint is left in FILL style afterwards.
        canvas.clipPath(clipPath);
        canvas.drawBitmap(woodBitmap, woodSrcRect, rect, paint);
        canvas.restoreToCount(save);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.2f);
        paint.setColor(0xFF93613B);
        canvas.drawRoundRect(rect, 3, 3, paint);
        paint.setStyle(Paint.Style.FILL);
    }

    public void drawDecor(Canvas canvas, float x, float y, float size, int index) {
        // With size 100 at (200, 300) the box spans 158..242 horizontally and 260..338 vertically.
        float half = 0.42f * size;
        drawer.drawGameToy(canvas, 5, x - half, y - size * 0.4f, x + half, y + size * 0.38f);
    }
}
