/*
 * Draws four cause icons (lamp, fan, gate, well) and a pennant onto a Canvas in a fixed 200-unit
 * square space that is centred and scaled to fit the given width and height. drawIcon and
 * drawPennant set up that transform, then call part helpers that all share one Paint and one Path.
 * Because of this, each helper resets the shader, style, colour and alpha it needs through
 * fillColor or strokeStyle before drawing. The active flag picks the lit, moving or open look, and
 * phase is read as a fraction of one animation cycle.
 */
package com.bravavia.zanzan.ui;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Shader;

import com.bravavia.zanzan.R;

/**
 * The paint and path are reused by every drawing call, so any setting a helper leaves behind
 * carries into the next draw unless it is reset.
 */
public final class CauseIconRenderer {
    public final android.content.Context context;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Path path = new Path();

    public CauseIconRenderer(android.content.Context context) {
        this.context = context;
    }

    public void drawIcon(Canvas canvas, float width, float height, String icon,
                         boolean active, float phase) {
        int save = canvas.save();
        // Keeps a square that fits both axes: for a 300 by 200 view, size is min(258, 186) = 186,
        // the canvas shifts by (57, 7) and scales by 0.93.
        float size = Math.min(width * 0.86f, height * 0.93f);
        canvas.translate((width - size) / 2f, (height - size) / 2f);
        float scale = size / 200f;
        canvas.scale(scale, scale);
        // Ground shadow.
        fillColor(R.color.zz_cause_brown);
        // Alpha is set after fillColor because setting a colour also replaces the alpha.
        paint.setAlpha(32);
        canvas.drawOval(33, 174, 173, 188, paint);
        paint.setAlpha(255);
        // Any name other than lamp, fan or gate falls through to the well, and a null icon throws
        // on equals.
        if (icon.equals("lamp")) {
            drawLamp(canvas, active, phase);
        } else if (icon.equals("fan")) {
            drawFan(canvas, active, phase);
        } else if (icon.equals("gate")) {
            drawGate(canvas, active);
        } else {
            drawWell(canvas, active, phase);
        }
        // Puts the paint back into opaque fill with no shader, so the next caller starts from a
        // known state.
        paint.setShader(null);
        paint.setAlpha(255);
        paint.setStyle(Paint.Style.FILL);
        canvas.restoreToCount(save);
    }

    public final void drawLamp(Canvas canvas, boolean active, float phase) {
        if (active) {
            fillColor(R.color.zz_cause_glow);
            // The glow fades from the glow colour at the centre (100, 88) to the clear colour at
            // radius 93, and CLAMP keeps it clear past that edge.
            paint.setShader(new RadialGradient(100, 88, 93,
                    new int[]{color(R.color.zz_cause_glow), color(R.color.zz_cause_glow_clear)},
                    null, Shader.TileMode.CLAMP));
            canvas.drawCircle(100, 88, 93, paint);
            paint.setShader(null);
        }
        // The post and base are drawn before the shade so that the shade covers the top of the
        // post.
        drawWoodPlank(canvas, 91, 94, 109, 175);
        drawWoodPlank(canvas, 58, 167, 143, 182);
        fillOval(canvas, 78, 96, 122, 118,
                active ? R.color.zz_cause_light : R.color.zz_cause_glass);
        path.reset();
        path.moveTo(62, 41);
        path.quadTo(100, 28, 138, 41);
        path.lineTo(163, 103);
        path.quadTo(100, 125, 37, 103);
        path.close();
        fillColor(R.color.zz_cause_green);
        paint.setShader(new LinearGradient(45, 45, 155, 111,
                color(R.color.zz_cause_green_light), color(R.color.zz_cause_green),
                Shader.TileMode.CLAMP));
        canvas.drawPath(path, paint);
        // The same path is filled first and then outlined in brown.
        strokeStyle();
        canvas.drawPath(path, paint);
        paint.setColor(color(R.color.zz_cause_gold));
        paint.setStrokeWidth(5);
        // Android measures angles clockwise from three o'clock, so 0 to 180 degrees is the lower
        // half of the oval, which gives a gold rim along the shade's bottom edge.
        canvas.drawArc(37, 89, 163, 116, 0, 180, false, paint);
        paint.setStrokeWidth(2);
        paint.setColor(color(R.color.zz_cause_green_light));
        canvas.drawLine(72, 45, 61, 97, paint);
        canvas.drawLine(125, 45, 139, 98, paint);
        drawWoodPlank(canvas, 94, 25, 106, 39);
        if (active) {
            // Pulsing glow under the lit lamp.
            fillColor(R.color.zz_cause_glow);
            // Alpha swings 80 ± 35 once per cycle: phase 0 gives 80, 0.25 gives 115 and 0.75 gives
            // 45.
            paint.setAlpha(80 + (int) (35 * Math.sin(2 * Math.PI * phase)));
            canvas.drawOval(56, 175, 147, 185, paint);
            paint.setAlpha(255);
        }
    }

    public final void drawFan(Canvas canvas, boolean active, float phase) {
        drawWoodPlank(canvas, 91, 116, 109, 175);
        drawWoodPlank(canvas, 53, 167, 147, 182);
        fillOval(canvas, 40, 14, 160, 134, R.color.zz_cause_glass);
        strokeStyle();
        paint.setStrokeWidth(5);
        paint.setColor(color(R.color.zz_cause_green));
        canvas.drawCircle(100, 74, 59, paint);
        int leaves = canvas.save();
        // An idle fan stays at 0 degrees.
        canvas.rotate(active ? (phase * 360f) : 0f, 100, 74);
        // One blade path is redrawn three times, and each turn of 120 degrees places the next
        // blade.
        for (int blade = 0; blade < 3; blade++) {
            path.reset();
            path.moveTo(96, 77);
            path.cubicTo(69, 64, 77, 26, 99, 24);
            path.cubicTo(129, 22, 128, 57, 107, 76);
            path.close();
            fillColor(R.color.zz_cause_green_light);
            canvas.drawPath(path, paint);
            strokeStyle();
            paint.setColor(color(R.color.zz_cause_green));
            canvas.drawPath(path, paint);
            canvas.rotate(120, 100, 74);
        }
        // The restore comes before the guard is drawn, so the rings and spokes stay still while
        // the blades spin.
        canvas.restoreToCount(leaves);
        // Guard rings and eight spokes over the blades.
        strokeStyle();
        paint.setColor(color(R.color.zz_cause_gold));
        paint.setAlpha(175);
        paint.setStrokeWidth(1.7f);
        // Draws rings of radius 20, 36 and 52.
        for (int radius = 20; radius <= 52; radius += 16) {
            canvas.drawCircle(100, 74, radius, paint);
        }
        for (int spoke = 0; spoke < 8; spoke++) {
            // Spokes sit every 45 degrees, and each one reaches 56 units from the hub.
            double angle = spoke * Math.PI / 4;
            canvas.drawLine(100, 74, 100 + (float) Math.cos(angle) * 56,
                    74 + (float) Math.sin(angle) * 56, paint);
        }
        paint.setAlpha(255);
        fillOval(canvas, 89, 63, 111, 85, R.color.zz_cause_gold);
        fillOval(canvas, 95, 67, 101, 72, R.color.zz_cause_light);
    }

    public final void drawWell(Canvas canvas, boolean active, float phase) {
        drawWoodPlank(canvas, 81, 134, 119, 176);
        drawWoodPlank(canvas, 59, 170, 141, 182);
        fillColor(R.color.zz_cause_stone);
        path.reset();
        path.moveTo(28, 127);
        path.quadTo(39, 168, 100, 164);
        path.quadTo(161, 168, 172, 127);
        path.close();
        canvas.drawPath(path, paint);
        strokeStyle();
        canvas.drawPath(path, paint);
        fillOval(canvas, 27, 112, 173, 145, R.color.zz_cause_stone_light);
        fillOval(canvas, 37, 117, 163, 137, R.color.zz_cause_water_dark);
        drawWoodPlank(canvas, 94, 93, 106, 131);
        fillOval(canvas, 89, 86, 111, 99, R.color.zz_cause_gold);
        if (active) {
            // Five arcs leave the spout at (100, 92). Stream s bends through (100 + 13s, 24 +
            // 6|s|) and lands at (100 + 25s, 125), so stream 2 curves through (126, 36) to (150,
            // 125).
            for (int stream = -2; stream <= 2; stream++) {
                path.reset();
                path.moveTo(100, 92);
                path.quadTo(100 + stream * 13, 24 + Math.abs(stream) * 6,
                        100 + stream * 25, 125);
                // The stroke settings are set again for each stream because the drop loop below
                // switches the paint to fill.
                paint.setShader(null);
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(color(R.color.zz_cause_water));
                paint.setStrokeWidth(3.6f);
                paint.setStrokeCap(Paint.Cap.ROUND);
                canvas.drawPath(path, paint);
                for (int drop = 0; drop < 3; drop++) {
                    // Three drops spaced evenly along the stream's quadratic curve.
                    float dropPhase = (phase + drop / 3f) % 1f;
                    float inv = 1f - dropPhase;
                    float x = inv * inv * 100 + 2 * inv * dropPhase * (100 + stream * 13)
                            + dropPhase * dropPhase * (100 + stream * 25);
                    float y = inv * inv * 92 + 2 * inv * dropPhase
                            * (24 + Math.abs(stream) * 6) + dropPhase * dropPhase * 125;
                    fillColor(R.color.zz_cause_light);
                    canvas.drawCircle(x, y, 2.2f, paint);
                }
            }
            strokeStyle();
            paint.setColor(color(R.color.zz_cause_water));
            paint.setAlpha(140);
            // The ripple widens by up to 22 units on each side and 4 units vertically as phase
            // nears 1.
            float ripple = 22 * phase;
            canvas.drawOval(72 - ripple, 122 - phase * 4, 128 + ripple, 131 + phase * 4, paint);
            paint.setAlpha(255);
        }
    }

    public final void drawGate(Canvas canvas, boolean active) {
        drawWoodPlank(canvas, 24, 87, 53, 182);
        drawWoodPlank(canvas, 147, 88, 176, 182);
        drawWoodPlank(canvas, 18, 78, 59, 94);
        drawWoodPlank(canvas, 141, 79, 182, 95);
        // Rotate the door around its left hinge.
        int panel = canvas.save();
        // A negative angle turns the door counter-clockwise about the hinge at (42, 110), swinging
        // it up by 65 degrees when active.
        canvas.rotate(active ? -65f : 0f, 42, 110);
        drawWoodPlank(canvas, 39, 102, 160, 123);
        fillColor(R.color.zz_cause_light);
        // Four bars 11 units wide start at x 61, 84, 107 and 130.
        for (int bar = 0; bar < 4; bar++) {
            canvas.drawRoundRect(61 + bar * 23, 106, 72 + bar * 23, 119,
                    3, 3, paint);
        }
        canvas.restoreToCount(panel);
        // The hinge is drawn after the restore, so it stays put while the door turns.
        fillOval(canvas, 32, 100, 52, 120, R.color.zz_cause_gold);
        fillOval(canvas, 38, 106, 46, 114, R.color.zz_cause_brown);
        strokeStyle();
        paint.setAlpha(55);
        canvas.drawLine(33, 105, 33, 174, paint);
        canvas.drawLine(156, 105, 156, 174, paint);
        paint.setAlpha(255);
    }

    public final void drawWoodPlank(Canvas canvas, float left, float top, float right, float bottom) {
        fillColor(R.color.zz_cause_wood);
        paint.setShader(new LinearGradient(0, top, 0, bottom,
                color(R.color.zz_cause_wood_light), color(R.color.zz_cause_wood),
                Shader.TileMode.CLAMP));
        canvas.drawRoundRect(left, top, right, bottom, 7, 7, paint);
        strokeStyle();
        canvas.drawRoundRect(left, top, right, bottom, 7, 7, paint);
        paint.setAlpha(65);
        canvas.drawLine(left + 7, top + 5, right - 7, top + 5, paint);
        paint.setAlpha(255);
    }

    public final void fillOval(Canvas canvas, float left, float top, float right, float bottom,
                               int color) {
        fillColor(color);
        canvas.drawOval(left, top, right, bottom, paint);
    }

    /**
     * Alpha is reset after setColor, so every fill starts opaque whatever the resource colour's
     * alpha is.
     */
    public final void fillColor(int color) {
        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color(color));
        paint.setAlpha(255);
    }

    /**
     * Alpha is not set here, but setColor replaces it with the brown colour's own alpha. Callers
     * that want a faint stroke set alpha afterwards.
     */
    public final void strokeStyle() {
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(color(R.color.zz_cause_brown));
        paint.setStrokeWidth(2);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    /**
     * Uses the same fit-and-scale transform as drawIcon and draws a flag hanging from a post and
     * crossbar.
     */
    public void drawPennant(Canvas canvas, float width, float height, boolean waving, float phase) {
        int save = canvas.save();
        float size = Math.min(width * 0.86f, height * 0.93f);
        canvas.translate((width - size) / 2f, (height - size) / 2f);
        float scale = size / 200f;
        canvas.scale(scale, scale);

        drawWoodPlank(canvas, 175, 42, 181, 176);
        drawWoodPlank(canvas, 155, 39, 184, 47);
        path.reset();
        path.moveTo(157, 46);
        path.lineTo(166, 46);
        // When waving, the flag's tail swings between 16 and 28 units to the right (22 + 6 sin),
        // for example 28 at phase 0.25. When still, it hangs straight down.
        float offset = waving ? (float) Math.sin(2 * Math.PI * phase) * 6 + 22 : 0;
        path.cubicTo(165 + offset, 67, 166 + offset, 89, 165 + offset, 111);
        path.lineTo(156 + offset, 111);
        // The last curve ends at (157, 46), the start point, so the top edge stays fixed to the
        // crossbar while the tail moves.
        path.cubicTo(157 + offset, 89, 156 + offset, 67, 157, 46);
        path.close();
        fillColor(R.color.zz_cause_light);
        canvas.drawPath(path, paint);
        strokeStyle();
        canvas.drawPath(path, paint);
        canvas.restoreToCount(save);
    }

    /**
     * Turns a colour resource id into an ARGB int through the context.
     */
    public final int color(int color) {
        return context.getColor(color);
    }
}
