/*
 * Draws one of four schematic pictures, chosen by the model's "modelType", on a rounded card in a
 * fixed 300x180 space scaled to the view. The low three bits of mask switch on three layers; for
 * "foodweb" the figures are always drawn and the bits only add arrows between them. Any other type
 * shows only the empty card. The same bits pick which of the first three "modelDescriptions"
 * entries join the spoken description.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import com.bravavia.zanzan.R;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LayeredModelDiagramView extends View {
    public final JSONObject model;
    /**
     * Only bits 1, 2 and 4 are read; higher bits have no effect.
     */
    public final int mask;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    public LayeredModelDiagramView(Context context, JSONObject model, int mask) {
        super(context);
        this.model = model;
        this.mask = mask;
        setTag("md-diagram");
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        StringBuilder description = new StringBuilder(model.optString("modelCaption"));
        JSONArray details = model.optJSONArray("modelDescriptions");
        // Each set bit appends its matching description after "。 ": mask 5 appends entries 0 and
        // 2, and mask 0 leaves only the caption.
        for (int index = 0; index < 3; ++index) {
            if ((mask & 1 << index) != 0) description.append("。 ").append(details.optString(index));
        }
        setContentDescription(description);
    }

    /**
     * Resets the style to FILL every time, so a STROKE style set for one shape lasts only until
     * the next color change.
     */
    public void setPaintColor(int resourceId) {
        paint.setColor(getContext().getColor(resourceId));
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * The 2-unit width is in the scaled diagram space, so lines thicken with the view, and it
     * replaces any width set earlier. Lines ignore the paint style, so segments still draw after
     * setPaintColor sets FILL.
     */
    public void drawSegment(Canvas canvas, float startX, float startY, float stopX, float stopY) {
        paint.setStrokeWidth(2f);
        canvas.drawLine(startX, startY, stopX, stopY, paint);
    }

    public void drawArrow(Canvas canvas, float startX, float startY, float stopX, float stopY) {
        setPaintColor(R.color.zz_game_ink);
        drawSegment(canvas, startX, startY, stopX, stopY);
        // Each barb is 9 units long at 0.45 rad either side of the reversed shaft: for a rightward
        // arrow (angle 0) the barbs end near (stopX-8.1, stopY±3.9).
        double angle = Math.atan2(stopY - startY, stopX - startX);
        double wing = .45d;
        drawSegment(canvas, stopX, stopY, stopX - (float) Math.cos(angle - wing) * 9f,
                stopY - (float) Math.sin(angle - wing) * 9f);
        drawSegment(canvas, stopX, stopY, stopX - (float) Math.cos(angle + wing) * 9f,
                stopY - (float) Math.sin(angle + wing) * 9f);
    }

    @Override public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Saved and restored around the scale so the transform does not reach later drawing; a
        // view whose aspect is not 300:180 stretches the picture unevenly.
        canvas.save();
        canvas.scale(getWidth() / 300f, getHeight() / 180f);
        setPaintColor(R.color.zz_game_paper);
        canvas.drawRoundRect(0, 0, 300, 180, 12, 12, paint);
        String type = model.optString("modelType");
        if (type.equals("island")) {
            if ((mask & 1) != 0) {
                setPaintColor(R.color.zz_sort_blue);
                canvas.drawCircle(150, 90, 76, paint);
                setPaintColor(R.color.zz_fg_green);
                canvas.drawOval(90, 63, 132, 110, paint);
                canvas.drawOval(168, 55, 215, 107, paint);
            }
            if ((mask & 2) != 0) {
                setPaintColor(R.color.zz_sort_yellow);
                canvas.drawCircle(110, 88, 9, paint);
                setPaintColor(R.color.zz_ps_gold_dark);
                canvas.drawCircle(190, 83, 9, paint);
            }
            if ((mask & 4) != 0) {
                setPaintColor(R.color.zz_game_ink);
                // Dashes 6 units long every 12 units from y=25 give 11 dashes down the centre, the
                // last starting at 145.
                for (int y = 25; y < 154; y += 12) drawSegment(canvas, 150, y, 150, y + 6);
            }
        } else if (type.equals("room")) {
            if ((mask & 1) != 0) {
                setPaintColor(R.color.zz_ps_gold_dark);
                // The stroke style covers the outline and the divider; the 4-unit width holds for
                // the rectangle and is replaced by 2 when drawSegment runs.
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(4f);
                canvas.drawRect(35, 30, 265, 150, paint);
                drawSegment(canvas, 150, 30, 150, 150);
            }
            if ((mask & 2) != 0) {
                setPaintColor(R.color.zz_sort_blue);
                // The color change restores FILL, so these squares are filled.
                canvas.drawRect(70, 65, 115, 115, paint);
                setPaintColor(R.color.zz_fg_green);
                canvas.drawRect(183, 65, 228, 115, paint);
            }
            if ((mask & 4) != 0) {
                setPaintColor(R.color.zz_sort_yellow);
                canvas.drawCircle(110, 44, 8, paint);
                canvas.drawCircle(190, 44, 8, paint);
            }
        } else if (type.equals("foodweb")) {
            setPaintColor(R.color.zz_fg_green);
            // Width 3 holds for the two stem lines drawn directly; later drawSegment calls use 2.
            paint.setStrokeWidth(3f);
            canvas.drawLine(40, 65, 40, 100, paint);
            canvas.drawLine(40, 85, 27, 77, paint);
            setPaintColor(R.color.zz_sort_yellow);
            // Six circles every 60 degrees at radius 13 ring the centre point (40, 48).
            for (int index = 0; index < 6; ++index) {
                double angle = index * Math.PI / 3d;
                canvas.drawCircle(40 + (float) Math.cos(angle) * 13f, 48 + (float) Math.sin(angle) * 13f, 9, paint);
            }
            setPaintColor(R.color.zz_ps_gold_dark);
            canvas.drawCircle(40, 48, 9, paint);
            setPaintColor(R.color.zz_fg_green);
            canvas.drawOval(132, 38, 168, 68, paint);
            setPaintColor(R.color.zz_game_ink);
            drawSegment(canvas, 140, 38, 134, 26);
            drawSegment(canvas, 157, 38, 164, 26);
            for (int index = 0; index < 3; ++index) drawSegment(canvas, 138 + index * 11, 66, 131 + index * 15, 78);
            setPaintColor(R.color.zz_sort_blue);
            canvas.drawOval(235, 39, 274, 68, paint);
            canvas.drawCircle(267, 40, 14, paint);
            setPaintColor(R.color.zz_sort_yellow);
            Path beak = new Path();
            beak.moveTo(278, 36);
            beak.lineTo(291, 42);
            beak.lineTo(278, 47);
            beak.close();
            canvas.drawPath(beak, paint);
            setPaintColor(R.color.zz_game_ink);
            canvas.drawCircle(269, 37, 2, paint);
            setPaintColor(R.color.zz_fg_green);
            // Five strokes fan up from one base point, their tops alternating between heights 125
            // and 135.
            for (int index = 0; index < 5; ++index) drawSegment(canvas, 40, 161, 24 + index * 8, 125 + (index % 2) * 10);
            if ((mask & 1) != 0) drawArrow(canvas, 65, 50, 120, 50);
            if ((mask & 2) != 0) drawArrow(canvas, 181, 50, 225, 50);
            if ((mask & 4) != 0) drawArrow(canvas, 59, 135, 126, 80);
        } else if (type.equals("bridge")) {
            if ((mask & 1) != 0) {
                setPaintColor(R.color.zz_ps_gold_dark);
                canvas.drawRoundRect(30, 70, 270, 88, 4, 4, paint);
            }
            if ((mask & 2) != 0) {
                setPaintColor(R.color.zz_fg_green);
                // A missing "modelSupports" defaults to 2. The divisor is kept at least 1, so one
                // support sits at x=55 without dividing by zero, and three supports land at 55,
                // 150 and 245.
                int supports = model.optInt("modelSupports", 2);
                for (int index = 0; index < supports; ++index) {
                    float supportX = 55f + index * 190f / Math.max(1, supports - 1);
                    canvas.drawRect(supportX - 10, 88, supportX + 10, 155, paint);
                }
            }
            if ((mask & 4) != 0) {
                setPaintColor(R.color.zz_sort_yellow);
                // Six markers run from x=50 to 250; the color flips to green for each post and
                // back to yellow for the next circle.
                for (int x = 50; x <= 250; x += 40) {
                    canvas.drawCircle(x, 51, 9, paint);
                    setPaintColor(R.color.zz_fg_green);
                    drawSegment(canvas, x, 60, x, 70);
                    setPaintColor(R.color.zz_sort_yellow);
                }
            }
        }
        canvas.restore();
    }
}
