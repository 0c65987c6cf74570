/*
 * Paints a tinted, wood-textured panel into a rectangle, with its edges chosen by a bit mask. The
 * texture bitmap is loaded once, and only its central crop is stretched over each panel. draw
 * first fills an edge-colored rounded shape, then clips to a face raised by a bottom sill, lays
 * the texture and team tint, and adds highlight and outline strokes. The Paint and Path fields are
 * mutable and reused by every call, so one renderer should draw from one thread only.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

import com.bravavia.zanzan.R;

public final class WoodFrameRenderer {
    public final Bitmap woodTexture;
    public final Context context;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public final Path path = new Path();
    public final Rect contentRect = new Rect();
    public final float density;

    public WoodFrameRenderer(Context context) {
        this.context = context;
        density = context.getResources().getDisplayMetrics().density;
        woodTexture = TileDrawable.loadBitmap(context, R.drawable.zz_learning_wood);
        // Crops the texture to 18–82% of its width and 32–67% of its height. A 200×100 bitmap
        // gives (36, 32, 164, 67).
        contentRect.set(
            Math.round(woodTexture.getWidth() * 0.18f),
            Math.round(woodTexture.getHeight() * 0.32f),
            Math.round(woodTexture.getWidth() * 0.82f),
            Math.round(woodTexture.getHeight() * 0.67f));
    }

    public void draw(Canvas canvas, float left, float top, float right, float bottom,
              int openMask, int teamColor, boolean diagnostic) {
        float width = right - left;
        float height = bottom - top;
        // Sizes follow the panel but are capped in dp. With density 2 and a 100×40 panel, border
        // is min(2, 1) = 1, sill is min(8, 3.6) = 3.6 and radius is min(14, 5.6) = 5.6.
        float border = Math.min(density, Math.min(width, height) * 0.025f);
        float sill = Math.min(4f * density, height * 0.09f);
        float radius = Math.min(7f * density, height * 0.14f);
        // Edge mask bits: 1 top, 2 right, 4 bottom, 8 left.
        boolean showTop = (openMask & 1) != 0;
        boolean showRight = (openMask & 2) != 0;
        boolean showBottom = (openMask & 4) != 0;
        boolean showLeft = (openMask & 8) != 0;

        // Only edges whose bit is set are inset by the border; the others run flush to the bounds.
        RectF outer = new RectF(
            left + (showLeft ? border : 0f),
            top + (showTop ? border : 0f),
            right - (showRight ? border : 0f),
            bottom - (showBottom ? border : 0f));
        // A corner is rounded only when both of its edges are shown.
        float topLeftRadius = showTop && showLeft ? radius : 0f;
        float topRightRadius = showTop && showRight ? radius : 0f;
        float bottomRightRadius = showBottom && showRight ? radius : 0f;
        float bottomLeftRadius = showBottom && showLeft ? radius : 0f;
        // The radii follow Path's order of x,y pairs: top-left, top-right, bottom-right, then
        // bottom-left.
        float[] radii = new float[] {
            topLeftRadius, topLeftRadius, topRightRadius, topRightRadius,
            bottomRightRadius, bottomRightRadius, bottomLeftRadius, bottomLeftRadius };

        path.rewind();
        path.addRoundRect(outer, radii, Path.Direction.CW);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(context.getColor(R.color.zz_puzzle_timber_edge));
        canvas.drawPath(path, paint);

        RectF face = new RectF(outer);
        // Raising the face bottom leaves a strip of edge color below it as a ledge.
        if (showBottom) face.bottom -= sill;
        path.rewind();
        path.addRoundRect(face, radii, Path.Direction.CW);
        // The clip keeps texture and tint inside the rounded face, and restoreToCount removes it
        // before the strokes are drawn.
        int save = canvas.save();
        canvas.clipPath(path);
        // White resets the paint to full opacity, so the bitmap is drawn without fading.
        paint.setColor(Color.WHITE);
        canvas.drawBitmap(woodTexture, contentRect, face, paint);
        paint.setColor(teamColor);
        // Alpha 218 of 255 lets a little of the texture show through the team color; it is reset
        // to 255 afterwards because the paint is reused.
        paint.setAlpha(218);
        canvas.drawRect(face, paint);
        paint.setAlpha(255);
        canvas.restoreToCount(save);

        paint.setStrokeWidth(Math.min(2f * density, height * 0.04f));
        // A translucent white highlight sits 2 dp inside the face, on the top and left edges only.
        paint.setColor(0x85FFFFFF);
        if (showTop) {
            canvas.drawLine(face.left + topLeftRadius, face.top + 2f * density,
                face.right - topRightRadius, face.top + 2f * density, paint);
        }
        if (showLeft) {
            canvas.drawLine(face.left + 2f * density, face.top + topLeftRadius,
                face.left + 2f * density, face.bottom - bottomLeftRadius, paint);
        }

        // Diagnostic mode turns the outline gold and 2.5 times wider. Each outline stroke stops at
        // the corner radii so it does not cut across a rounded corner.
        paint.setColor(diagnostic
            ? context.getColor(R.color.zz_guided_gold)
            : context.getColor(R.color.zz_puzzle_timber_edge));
        paint.setStrokeWidth(diagnostic ? 2.5f * density : density);
        if (showTop) {
            canvas.drawLine(outer.left + topLeftRadius, outer.top,
                outer.right - topRightRadius, outer.top, paint);
        }
        if (showRight) {
            canvas.drawLine(outer.right, outer.top + topRightRadius,
                outer.right, outer.bottom - bottomRightRadius, paint);
        }
        if (showBottom) {
            canvas.drawLine(outer.left + bottomLeftRadius, outer.bottom,
                outer.right - bottomRightRadius, outer.bottom, paint);
        }
        if (showLeft) {
            canvas.drawLine(outer.left, outer.top + topLeftRadius,
                outer.left, outer.bottom - bottomLeftRadius, paint);
        }
    }
}
