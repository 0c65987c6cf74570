/*
 * Draws textured cube faces and isometric stacks of cubes. Nine face images are loaded once, three
 * per role, and picked as role × 3 + face. drawFace maps a 100 by 100 face image onto any
 * four-point quad through a perspective matrix, clips the image to the quad and outlines it.
 * drawCubeStack calls drawFace three times per layer. The path and matrix fields are reset and
 * reused on every call.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;

import com.bravavia.zanzan.R;

public final class WoodCubeRenderer {
    public final ResourceDrawable[] faces = new ResourceDrawable[9];
    public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public final Matrix matrix = new Matrix();
    public final Path path = new Path();

    public WoodCubeRenderer(Context context) {
        for (int index = 0; index < faces.length; index += 1) {
            faces[index] = new ResourceDrawable(context, "v234:wood:" + index);
        }
        strokePaint.setColor(context.getColor(R.color.zz_guided_gold));
        // Stroke width is one density-independent pixel.
        strokePaint.setStrokeWidth(context.getResources().getDisplayMetrics().density);
        strokePaint.setStyle(Paint.Style.STROKE);
    }

    public void drawFace(Canvas canvas, int role, int face, float... points) {
        // Points are four x,y pairs in order around the quad, mapped to the image's top-left,
        // top-right, bottom-right and bottom-left corners.
        if (points.length != 8) throw new IllegalArgumentException("Cube face requires four vertices");
        path.rewind();
        path.moveTo(points[0], points[1]);
        for (int index = 2; index < 8; index += 2) path.lineTo(points[index], points[index + 1]);
        path.close();
        matrix.reset();
        matrix.setPolyToPoly(new float[]{0, 0, 100, 0, 100, 100, 0, 100}, 0, points, 0, 4);
        // The clip and matrix are undone before the outline, so the stroke is drawn in plain
        // canvas coordinates at its set width and is not warped.
        int save = canvas.save();
        canvas.clipPath(path);
        canvas.concat(matrix);
        ResourceDrawable face2 = faces[role * 3 + face];
        face2.setBounds(0, 0, 100, 100);
        face2.draw(canvas);
        canvas.restoreToCount(save);
        canvas.drawPath(path, strokePaint);
    }

    /**
     * Draws a stack of {@code count} cubes rising from {@code baseY}, each with
     * two side faces and a top face.
     */
    public void drawCubeStack(Canvas canvas, int role, int count, float centerX, float baseY, float cubeSize) {
        for (int layer = 0; layer < count; layer += 1) {
            // Each layer sits one cubeSize higher than the one below. Its left face (1), right
            // face (2) and top face (0) meet at (centerX, y), and each upper layer's side faces
            // are drawn over the top face of the layer beneath.
            float y = baseY - layer * cubeSize;
            drawFace(canvas, role, 1, centerX - cubeSize, y - .5f * cubeSize,
                    centerX, y, centerX, y + cubeSize, centerX - cubeSize, y + .5f * cubeSize);
            drawFace(canvas, role, 2, centerX, y, centerX + cubeSize, y - .5f * cubeSize,
                    centerX + cubeSize, y + .5f * cubeSize, centerX, y + cubeSize);
            drawFace(canvas, role, 0, centerX, y - cubeSize, centerX + cubeSize, y - .5f * cubeSize,
                    centerX, y, centerX - cubeSize, y - .5f * cubeSize);
        }
    }
}
