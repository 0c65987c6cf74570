/*
 * Paints route markers, namely pipes, valves, water flow, plants and numbered badges, with one
 * shared Paint and Path, sizing everything in dp times screen density. The shape methods layer
 * fills and strokes through strokeLine and fillCircle, and strokeLine leaves the style at FILL so
 * later plain fills depend on it. Every call mutates the shared paint and path, so drawing calls
 * must not overlap.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import com.bravavia.zanzan.R;

public final class RouteMarkerPainter {
    public final Context context;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Path path = new Path();
    /**
     * Pixels per dp, read once at construction.
     */
    public final float density;

    public RouteMarkerPainter(Context context) {
        this.context = context;
        this.density = context.getResources().getDisplayMetrics().density;
    }

    /**
     * Three concentric strokes of 13, 10 and 5 dp leave a 1.5 dp edge and a 2.5 dp body rim each
     * side of the channel.
     */
    public void drawPipe(Canvas canvas, float left, float top, float right, float bottom) {
        strokeLine(canvas, resolve(R.color.zz_route_pipe_edge), 13f * density,
            left, top, right, bottom);
        strokeLine(canvas, resolve(R.color.zz_route_pipe_body), 10f * density,
            left, top, right, bottom);
        strokeLine(canvas, resolve(R.color.zz_route_pipe_channel), 5f * density,
            left, top, right, bottom);
    }

    public void drawValve(
        Canvas canvas,
        int number,
        boolean locked,
        float centerX,
        float centerY,
        float radius
    ) {
        float y = centerY;
        // This first circle sits 2 dp lower as a shadow under the body.
        fillCircle(canvas, resolve(R.color.zz_route_pipe_edge), centerX, y + 2f * density, radius);
        fillCircle(canvas, resolve(R.color.zz_route_pipe_body), centerX, y, radius);
        fillCircle(canvas, resolve(R.color.zz_game_paper), centerX, y, radius * 0.77f);
        // Locked draws the handle horizontally, unlocked vertically, each reaching 0.63 of the
        // radius either side of centre.
        strokeLine(canvas, resolve(R.color.zz_workshop_teal), 6f * density,
            locked ? centerX - radius * 0.63f : centerX,
            locked ? y : y - radius * 0.63f,
            locked ? centerX + radius * 0.63f : centerX,
            locked ? y : y + radius * 0.63f);
        fillCircle(canvas, resolve(R.color.zz_route_pipe_edge), centerX, y, 2.5f * density);
        // The badge centre sits 11 dp, its own radius, below the rim.
        drawCountBadge(canvas, number, centerX, y + radius + 11f * density);
    }

    public void drawWaterFlow(Canvas canvas, float left, float top, float right, float bottom) {
        // Segments under 1 dp are skipped; the second line is a 1 dp highlight raised 1 dp.
        if (Math.hypot(right - left, bottom - top) < density) return;
        strokeLine(canvas, resolve(R.color.zz_route_water), 5f * density, left, top, right, bottom);
        strokeLine(canvas, resolve(R.color.zz_route_water_light), density,
            left, top - density, right, bottom - density);
    }

    public void drawPlant(
        Canvas canvas,
        int number,
        boolean watered,
        float baseX,
        float top,
        float size
    ) {
        strokeLine(canvas, resolve(R.color.zz_route_leaf), 4f * density,
            baseX, top + size * 0.1f, baseX, top + size * 1.35f);
        // Only colour is set because strokeLine already restored FILL.
        paint.setColor(resolve(R.color.zz_route_leaf));
        canvas.drawOval(baseX - size * 0.65f, top + size * 0.5f, baseX, top + size * 0.8f, paint);
        canvas.drawOval(baseX, top + size * 0.7f, baseX + size * 0.65f, top + size, paint);
        // Six petals at 60 degree steps, centred 0.58 size from the bloom centre.
        for (int i = 0; i < 6; i++) {
            double angle = i * Math.PI / 3.0;
            fillCircle(canvas, resolve(R.color.zz_sort_yellow),
                baseX + (float) Math.cos(angle) * size * 0.58f,
                top + (float) Math.sin(angle) * size * 0.58f,
                size * 0.36f);
        }
        fillCircle(canvas, resolve(R.color.zz_route_pipe_edge), baseX, top, size * 0.34f);
        path.rewind();
        // The pot is a trapezoid from top + size to top + 1.65 size, narrowing from 0.62 to 0.44
        // size each side.
        path.moveTo(baseX - size * 0.62f, top + size);
        path.lineTo(baseX + size * 0.62f, top + size);
        path.lineTo(baseX + size * 0.44f, top + size * 1.65f);
        path.lineTo(baseX - size * 0.44f, top + size * 1.65f);
        path.close();
        paint.setColor(resolve(R.color.zz_route_pot));
        canvas.drawPath(path, paint);
        if (watered) {
            fillCircle(canvas, resolve(R.color.zz_route_water),
                baseX + size * 0.65f, top + size * 0.75f, size * 0.24f);
        }
        drawCountBadge(canvas, number, baseX, top + size * 1.3f);
    }

    public final void drawCountBadge(Canvas canvas, int number, float centerX, float centerY) {
        // Text settings survive fillCircle, which changes only style and colour.
        paint.setTextSize(18f * density);
        paint.setTextAlign(Paint.Align.CENTER);
        fillCircle(canvas, resolve(R.color.zz_game_paper), centerX, centerY, 11f * density);
        paint.setColor(resolve(R.color.zz_game_ink));
        // With ascent -17 and descent 4 the baseline is centerY + 6.5, centring the digits
        // vertically.
        canvas.drawText(Integer.toString(number), centerX,
            centerY - (paint.ascent() + paint.descent()) / 2f, paint);
    }

    public final void strokeLine(
        Canvas canvas,
        int color,
        float width,
        float startX,
        float startY,
        float endX,
        float endY
    ) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(width);
        paint.setColor(color);
        canvas.drawLine(startX, startY, endX, endY, paint);
        // Restoring FILL lets callers fill shapes by setting just a colour.
        paint.setStyle(Paint.Style.FILL);
    }

    public final void fillCircle(Canvas canvas, int color, float x, float y, float radius) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        canvas.drawCircle(x, y, radius, paint);
    }

    public final int resolve(int colorResource) { return context.getColor(colorResource); }
}
