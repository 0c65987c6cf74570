/*
 * Paints an experiment scene onto a Canvas in one of three layouts: shadow mode, float mode, or a
 * default scene, chosen by fields of a JSON object. drawScene animates with a progress value
 * clamped to 0..1. drawArms draws a still frame for one stage, and for role 2 it draws two such
 * frames side by side. All shapes share one Paint, so the helpers set color and style before each
 * draw. Icons come from six preloaded drawables chosen by index.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import org.json.JSONObject;

public final class ExperimentRenderer {
    /**
     * Slots 0 to 3 follow materialIndex; the scenes also use 3 as the blocker, 4 as the moving
     * source of the default scene and 5 as the lamp.
     */
    public final ResourceDrawable[] icons = new ResourceDrawable[6];
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ExperimentRenderer(Context context) {
        for (int i = 0; i < icons.length; i++)
            icons[i] = new ResourceDrawable(context, "v297:experiment:" + i);
    }

    /**
     * A missing or unknown material falls into slot 3.
     */
    public static int materialIndex(JSONObject obj) {
        String material = obj.optString("material");
        if (material.equals("cork")) return 0;
        if (material.equals("copper")) return 1;
        if (material.equals("iron")) return 2;
        return 3;
    }

    public void drawScene(Canvas canvas, float w, float h, JSONObject obj, int choice, float elapsed) {
        fillRoundRect(canvas, 0, 0, w, h, 0xFFFFFAE9, 24);
        // p clamps elapsed for motion; a negative elapsed also hides the beam and shadow in shadow
        // mode.
        float p = Math.max(0, Math.min(1, elapsed));
        if (obj.optString("mode").equals("shadow")) {
            float cx = w * .05f;
            fillRoundRect(canvas, cx, h * .06f, w * .90f, h * .89f, 0xFF284F50, 18);
            float[] pos = new float[]{.2f,.5f,.8f};
            // With the lamp control, choice moves the source while the blocker stays centered;
            // otherwise the source stays centered and choice moves the blocker. choice and target
            // index three-element arrays, so both must be 0 to 2.
            float source = w * (obj.optString("control").equals("lamp") ? pos[choice] : .5f);
            float blocker = w * (obj.optString("control").equals("lamp") ? .5f : new float[]{.35f,.5f,.65f}[choice]);
            // The shadow lands at the source mirrored through the blocker: source .2w with blocker
            // .5w gives .8w, and source .5w with blocker .35w gives .2w.
            float mirror = 2 * blocker - source;
            fillRoundRect(canvas, w * .1f, h * .75f, w * .8f, h * .17f, 0xFFF0E8C9, 8);
            int target = obj.optInt("target");
            float screen = pos[target] * w;
            paint.setColor(0xFFFFCD64);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(4);
            canvas.drawOval(screen - w * .07f, h * .77f, screen + w * .07f, h * .9f, paint);
            paint.setStyle(Paint.Style.FILL);
            if (elapsed >= 0) {
                // setColor resets alpha, so alpha is applied after it and restored to 255 once the
                // shadow is drawn; the shadow oval reuses cx (.05w) as its half width.
                paint.setColor(0xFFFFE18E); paint.setAlpha((int)(140 * p));
                Path beam = new Path(); beam.moveTo(source, h * .27f); beam.lineTo(mirror - w * .09f, h * .84f); beam.lineTo(mirror + w * .09f, h * .84f); beam.close(); canvas.drawPath(beam, paint);
                paint.setColor(0xFF263D3C); paint.setAlpha((int)(255 * p));
                canvas.drawOval(mirror - cx, h * .79f, mirror + cx, h * .88f, paint); paint.setAlpha(255);
            }
            drawIcon(canvas, 3, blocker, h * .53f, w * .11f, h * .16f);
            drawIcon(canvas, 5, source, h * .18f, w * .09f, h * .27f);
        } else if (obj.optString("mode").equals("float")) {
            float left = w * .13f, top = h * .35f, right = w * .87f, bottom = h * .92f;
            fillRoundRect(canvas, left, top, right - left, bottom - top, 0xFF95DCE4, 14);
            strokeLine(canvas, left, top, right, top, 0xFF3AB0C6, Math.max(3, h * .016f));
            strokeLine(canvas, left, top, left, bottom, 0xFF5B8A89, 3); strokeLine(canvas, right, top, right, bottom, 0xFF5B8A89, 3);
            strokeLine(canvas, left, bottom, right, bottom, 0xFF5B8A89, 4);
            // An expected result of 0 leaves the icon on the basin's top edge, and anything else
            // near the bottom; the icon descends there from .15h as p goes from 0 to 1.
            float restY = ExperimentWidget.expectedResult(obj) == 0 ? top : h * .81f;
            int material = materialIndex(obj);
            drawIcon(canvas, material, w * .5f, h * .15f + (restY - h * .15f) * p, w * .21f, h * .24f);
            if (elapsed > 0 && ExperimentWidget.expectedResult(obj) == 0) {
                float y = top + h * .02f; strokeLine(canvas, w * .32f, y, w * .4f, y, 0xFFEFFFFF, 3); strokeLine(canvas, w * .6f, y, w * .68f, y, 0xFFEFFFFF, 3);
            }
        } else {
            fillRoundRect(canvas, w * .04f, h * .1f, w * .92f, h * .8f, 0xFFEDE4C5, 18);
            // The source slides during the first half of p, and the sink moves only in the second
            // half and only when the expected result is 0; at p = .75 the source is at .43w and
            // the sink at .8w - .24w*.5 = .68w.
            float source = w * .16f + w * .27f * Math.min(2 * p, 1);
            float sinkBaseX = w * .8f, sinkBaseY = h * .49f;
            float sink = sinkBaseX - (ExperimentWidget.expectedResult(obj) == 0 ? w * .24f * Math.max(0, 2 * p - 1) : 0);
            drawIcon(canvas, 4, source, sinkBaseY, w * .29f, h * .46f);
            drawIcon(canvas, materialIndex(obj), sink, sinkBaseY, w * .16f, h * .25f);
        }
    }

    public void drawArms(Canvas canvas, float w, float h, JSONObject obj, int role, int stage, int limitedStage, int fullStage) {
        if (role == 2) {
            canvas.save();
            canvas.translate(w * .03f, 0);
            // Role 2 recurses with role 1 into two .38w panels, the left one at limitedStage and
            // the right one at fullStage, so recursion stops after one level. Two lines between
            // the panels get a diagonal across them when stage is 1.
            drawArms(canvas, w * .38f, h, obj, 1, limitedStage, limitedStage, fullStage);
            canvas.restore();
            canvas.save();
            canvas.translate(w * .59f, 0);
            drawArms(canvas, w * .38f, h, obj, 1, fullStage, limitedStage, fullStage);
            canvas.restore();
            strokeLine(canvas, w * .44f, h * .39f, w * .56f, h * .39f, 0xFF386D5A, 3);
            strokeLine(canvas, w * .44f, h * .61f, w * .56f, h * .61f, 0xFF386D5A, 3);
            if (stage == 1) strokeLine(canvas, w * .44f, h * .72f, w * .56f, h * .28f, 0xFF97502F, 3);
        } else if (obj.optString("mode").equals("shadow")) {
            int icon = obj.optString("control").equals("lamp") ? 5 : 3;
            drawIcon(canvas, icon, w * .5f, h * .5f, w * .35f, h * .8f);
            // Stage 0 draws an arrow to the left and stage 2 one to the right; any other stage
            // draws no arrow.
            float dir = stage == 0 ? -1 : stage == 2 ? 1 : 0;
            if (dir != 0) {
                float aim = w * .5f + dir * w * .34f; strokeLine(canvas, w * .5f + dir * w * .2f, h * .5f, aim, h * .5f, 0xFF386D5A, 3);
                strokeLine(canvas, aim, h * .5f, aim - dir * w * .08f, h * .3f, 0xFF386D5A, 3); strokeLine(canvas, aim, h * .5f, aim - dir * w * .08f, h * .7f, 0xFF386D5A, 3);
            }
        } else if (obj.optString("mode").equals("float")) {
            fillRoundRect(canvas, w * .16f, h * .28f, w * .68f, h * .66f, 0xFFADDFE5, 6);
            strokeLine(canvas, w * .16f, h * .28f, w * .84f, h * .28f, 0xFF368D9E, 2);
            drawIcon(canvas, materialIndex(obj), w * .5f, h * (stage == 0 ? .3f : .75f), w * .38f, h * .48f);
        } else {
            drawIcon(canvas, 4, w * .28f, h * .5f, w * .4f, h * .75f);
            drawIcon(canvas, materialIndex(obj), w * (stage == 0 ? .56f : .8f), h * .5f, w * .23f, h * .5f);
        }
    }

    public final void fillRoundRect(Canvas canvas, float x, float y, float width, float height, int color, float radius) {
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRoundRect(x, y, x + width, y + height, radius, radius, paint);
    }

    public final void strokeLine(Canvas canvas, float x1, float y1, float x2, float y2, int color, float width) {
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(width);
        paint.setStrokeCap(Paint.Cap.ROUND);
        canvas.drawLine(x1, y1, x2, y2, paint);
        // Puts the shared paint back into fill style so later direct fills, such as the beam path,
        // are not stroked.
        paint.setStyle(Paint.Style.FILL);
    }

    public final void drawIcon(Canvas canvas, int index, float cx, float cy, float width, float height) {
        ResourceDrawable drawable = icons[index];
        drawable.setBounds(Math.round(cx - width / 2), Math.round(cy - height / 2), Math.round(cx + width / 2), Math.round(cy + height / 2));
        drawable.draw(canvas);
    }
}
