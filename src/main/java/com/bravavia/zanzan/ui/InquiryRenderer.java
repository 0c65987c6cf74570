/*
 * Draws a leaf in a 100×100 coordinate space from a JSON object, whose "edge", "outline" and
 * "color" keys select teeth, width and fill. drawShape picks one of three styles from the scenario
 * number and leaves the paint in FILL style. buildPath supplies the closed 64-point outline that
 * every scenario except 2 uses.
 */
package com.bravavia.zanzan.ui;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import org.json.JSONObject;

/** Draws a leaf-like shape described by JSON in one of three styles. */
public final class InquiryRenderer {

    /** Draws the shape with its stem; scenario 1 is outlined, 2 is a strip with a jagged top. */
    public static void drawShape(Canvas canvas, Paint paint, JSONObject shape, int scenario) {
        // A missing key yields an empty string from optString, which gives a smooth, narrow leaf.
        boolean toothed = shape.optString("edge").equals("toothed");
        // A malformed color string makes parseColor throw IllegalArgumentException.
        paint.setColor(Color.parseColor(shape.optString("color", "#46965a")));
        paint.setStyle(Paint.Style.FILL);
        // rx is the half-width, 32 for a round outline and 18 otherwise. Here it only sets the rib
        // length.
        float rx = shape.optString("outline").equals("round") ? 32f : 18f;
        // Scenario 2 skips buildPath. It draws a rectangle with a filled band whose top edge
        // zigzags when toothed, and no stem.
        if (scenario == 2) {
            paint.setColor(0xFFE1EBC1);
            canvas.drawRect(8, 18, 91, 85, paint);
            Path gate = new Path();
            gate.moveTo(8, 34);
            for (int index = 1; index <= 12; index++) {
                // x advances 7 units from 8 to 92. When toothed, odd indices rise to y 20, so
                // index 1 goes to (15,20) and index 2 to (22,34).
                gate.lineTo(8 + index * 7, toothed ? index % 2 == 0 ? 34 : 20 : 34);
            }
            // The band closes along y 85, the bottom of the background rectangle.
            gate.lineTo(92, 85);
            gate.lineTo(8, 85);
            gate.close();
            paint.setColor(Color.parseColor(shape.optString("color", "#46965a")));
            canvas.drawPath(gate, paint);
            paint.setColor(0xFF244F39);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2.5f);
            // This path is left open so that only the top edge is stroked.
            Path outline = new Path();
            outline.moveTo(8, 34);
            for (int index = 1; index <= 12; index++) {
                outline.lineTo(8 + index * 7, toothed ? index % 2 == 0 ? 34 : 20 : 34);
            }
            canvas.drawPath(outline, paint);
            paint.setStyle(Paint.Style.FILL);
            return;
        }
        Path gate = buildPath(shape);
        if (scenario == 1) {
            // Scenario 1 draws a pale fill with a dark outline and ignores the JSON color.
            paint.setColor(0xFFFDF6DC);
            canvas.drawPath(gate, paint);
            paint.setColor(0xFF244F39);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2.5f);
            canvas.drawPath(gate, paint);
            paint.setStyle(Paint.Style.FILL);
        } else {
            // Any other scenario fills with the JSON color and adds a midrib and four pairs of
            // veins.
            canvas.drawPath(gate, paint);
            paint.setColor(0xFFD5E8A8);
            paint.setStrokeWidth(2);
            canvas.drawLine(50, 17, 50, 83, paint);
            for (int rib = 0; rib < 4; rib++) {
                int y = 32 + rib * 11;
                // For rib 0, y is 32, so with rx 18 each vein runs from (50,41) to about (38.3,29)
                // or (61.7,29).
                canvas.drawLine(50, y + 9, 50 - rx * .65f, y - 3, paint);
                canvas.drawLine(50, y + 9, 50 + rx * .65f, y - 3, paint);
            }
        }
        // The stem is drawn for every scenario except 2, and the paint keeps stroke width 3
        // afterwards.
        paint.setColor(0xFF557241);
        paint.setStrokeWidth(3);
        canvas.drawLine(50, 82, 50, 95, paint);
    }

    /** Builds the closed outline, toothed or smooth, narrow or round. */
    public static Path buildPath(JSONObject shape) {
        boolean toothed = shape.optString("edge").equals("toothed");
        float rx = shape.optString("outline").equals("round") ? 32f : 18f;
        // A fixed vertical radius of 37 around centre y 47 spans y 10 to 84.
        float ry = 37;
        Path gate = new Path();
        int steps = 64;
        for (int index = 0; index < steps; index++) {
            // The outline starts at the top point and steps 2π/64, or 5.625 degrees, per point.
            double angle = -Math.PI / 2 + index * 2 * Math.PI / steps;
            // Odd points are pushed out by 10%. On a round toothed leaf, for example, those points
            // sit at radius 35.2 across and 40.7 vertically.
            float radiusFactor = toothed && index % 2 == 1 ? 1.1f : 1f;
            float x = 50 + (float) Math.cos(angle) * rx * radiusFactor;
            float y = 47 + (float) Math.sin(angle) * ry * radiusFactor;
            if (index == 0) {
                gate.moveTo(x, y);
            } else {
                gate.lineTo(x, y);
            }
        }
        // Closing the path joins point 63 back to the top point.
        gate.close();
        return gate;
    }

}
