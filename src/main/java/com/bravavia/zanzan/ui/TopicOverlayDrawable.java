/*
 * Draws a puzzle's asset image in a 150×100 design space, fitted uniformly and centred in the
 * bounds, then overlays markings chosen by the topic number and the variant index. The variant
 * also selects which entry of the asset array is loaded. Topics 8 and above cover the asset with a
 * card and draw a quadrilateral with equal-side ticks and right-angle markers. Topics 2, 4 and 5
 * add a bar or text labels, and variant 1 of topics 0, 1, 3, 6 and 7 adds a caption along the
 * bottom. drawLabel shares the same paint as the rest of the drawing.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import org.json.JSONObject;

public final class TopicOverlayDrawable extends Drawable {
    public final Drawable asset;
    public final int topicType;
    public final int variant;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public TopicOverlayDrawable(Context context, JSONObject puzzle, int i) {
        this.variant = i;
        this.topicType = puzzle.optInt("visualTopic317");
        // If the asset array key is missing, optJSONArray returns null and this line throws
        // NullPointerException.
        this.asset = new ResourceDrawable(context, puzzle.optJSONArray("visualAssets248").optString(i));
    }

    /**
     * The label is centred at x f with its baseline at y f2, on a pill padded 5 units on each
     * side. For example, text 30 wide gives a box from f-20 to f+20, spanning y f2-7 to f2+4.
     */
    public final void drawLabel(Canvas canvas, String str, float f, float f2) {
        this.paint.setTypeface(Typeface.DEFAULT_BOLD);
        this.paint.setTextSize(7.0f);
        this.paint.setTextAlign(Paint.Align.CENTER);
        float measureText = (this.paint.measureText(str) / 2.0f) + 5.0f;
        this.paint.setColor(-218105635);
        canvas.drawRoundRect(f - measureText, f2 - 7.0f, f + measureText, f2 + 4.0f, 3.0f, 3.0f, this.paint);
        this.paint.setColor(-13085635);
        canvas.drawText(str, f, f2, this.paint);
    }

    @Override // android.graphics.drawable.Drawable
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // A uniform scale keeps the aspect ratio. For bounds of 300×100, fMin is min(2,1) = 1, and
        // the translate shifts right by 150-75 = 75 to centre the image.
        float fMin = Math.min(bounds.width() / 150.0f, bounds.height() / 100.0f);
        canvas.save();
        canvas.translate(bounds.exactCenterX() - (75.0f * fMin), bounds.exactCenterY() - (50.0f * fMin));
        canvas.scale(fMin, fMin);
        // The asset is given the design size each time, so the scale above fits it to the bounds.
        this.asset.setBounds(0, 0, 150, 100);
        this.asset.draw(canvas);
        int i = this.topicType;
        if (i >= 8) {
            this.paint.setColor(-1569);
            canvas.drawRoundRect(8.0f, 6.0f, 142.0f, 94.0f, 5.0f, 5.0f, this.paint);
            // Variant 0 gives a 50×50 square and topic 8 variant 1 a 100×38 rectangle. Otherwise
            // the shape is a rhombus whose slanted side (33,44) has length 55, matching its
            // horizontal sides, so its sides are equal but its angles are not right.
            float[][] fArr = this.variant == 0 ? new float[][]{new float[]{46.0f, 25.0f}, new float[]{96.0f, 25.0f}, new float[]{96.0f, 75.0f}, new float[]{46.0f, 75.0f}} : this.topicType == 8 ? new float[][]{new float[]{25.0f, 31.0f}, new float[]{125.0f, 31.0f}, new float[]{125.0f, 69.0f}, new float[]{25.0f, 69.0f}} : new float[][]{new float[]{23.0f, 28.0f}, new float[]{78.0f, 28.0f}, new float[]{111.0f, 72.0f}, new float[]{56.0f, 72.0f}};
            Path path = new Path();
            float[] fArr2 = fArr[0];
            path.moveTo(fArr2[0], fArr2[1]);
            for (int i2 = 1; i2 < 4; i2++) {
                float[] fArr3 = fArr[i2];
                path.lineTo(fArr3[0], fArr3[1]);
            }
            path.close();
            this.paint.setColor(-2758993);
            canvas.drawPath(path, this.paint);
            // The paint stays in STROKE style for the markers until it is reset after the loop.
            this.paint.setStyle(Paint.Style.STROKE);
            this.paint.setColor(-13076908);
            this.paint.setStrokeWidth(2.0f);
            canvas.drawPath(path, this.paint);
            for (int i3 = 0; i3 < 4; i3++) {
                float[] fArr4 = fArr[i3];
                // The side runs from corner i3 to the next corner, wrapping from 3 back to 0. f
                // and f2 give its direction and f3 and f4 its midpoint.
                float[] fArr5 = fArr[(i3 + 1) % 4];
                float f = fArr5[0] - fArr4[0];
                float f2 = fArr5[1] - fArr4[1];
                float fHypot = (float) Math.hypot(f, f2);
                float f3 = (fArr4[0] + fArr5[0]) / 2.0f;
                float f4 = (fArr4[1] + fArr5[1]) / 2.0f;
                if (this.topicType == 9 || this.variant == 0) {
                    // Tick mark across the middle of the side
                    float f5 = (f2 / fHypot) * 3.0f;
                    float f6 = (f / fHypot) * 3.0f;
                    // The tick is 6 units long and perpendicular to the side.
                    canvas.drawLine(f3 - f5, f4 + f6, f3 + f5, f4 - f6, this.paint);
                }
                if (this.topicType == 8 || this.variant == 0) {
                    // Right-angle marker at the corner
                    float[] fArr6 = fArr[(i3 + 3) % 4];
                    float f7 = fArr6[0] - fArr4[0];
                    float f8 = fArr6[1] - fArr4[1];
                    float fHypot2 = (float) Math.hypot(f7, f8);
                    Path path2 = new Path();
                    path2.moveTo(fArr4[0] + ((f / fHypot) * 5.0f), fArr4[1] + ((f2 / fHypot) * 5.0f));
                    path2.lineTo(fArr4[0] + ((f / fHypot) * 5.0f) + ((f7 / fHypot2) * 5.0f), fArr4[1] + ((f2 / fHypot) * 5.0f) + ((f8 / fHypot2) * 5.0f));
                    path2.lineTo(fArr4[0] + ((f7 / fHypot2) * 5.0f), fArr4[1] + ((f8 / fHypot2) * 5.0f));
                    canvas.drawPath(path2, this.paint);
                }
            }
            this.paint.setStyle(Paint.Style.FILL);
            drawLabel(canvas, this.variant == 0 ? "初拟定义" : "检查反例", 75.0f, 14.0f);
        } else if (i == 2 && this.variant == 0) {
            this.paint.setStyle(Paint.Style.STROKE);
            this.paint.setStrokeWidth(2.0f);
            this.paint.setColor(-68411);
            canvas.drawLine(28.0f, 78.0f, 122.0f, 78.0f, this.paint);
            canvas.drawLine(28.0f, 72.0f, 28.0f, 84.0f, this.paint);
            canvas.drawLine(122.0f, 72.0f, 122.0f, 84.0f, this.paint);
            this.paint.setStyle(Paint.Style.FILL);
        } else if (i == 4) {
            drawLabel(canvas, this.variant == 0 ? "暂时关闭" : "开放日期？", 75.0f, 18.0f);
        } else if (i == 5) {
            drawLabel(canvas, "旧展厅", 38.0f, 18.0f);
            drawLabel(canvas, "新展厅", 113.0f, 18.0f);
        }
        // One bottom caption is chosen per topic here; topic 6, for example, takes the middle
        // string.
        if (this.variant == 1 && (this.topicType == 1 || this.topicType == 6 || this.topicType == 7)) {
            int i3 = this.topicType;
            drawLabel(canvas, i3 == 1 ? "原因还不知道" : i3 == 6 ? "其他用法？" : "材质未说明", 75.0f, 85.0f);
        }
        if (this.variant == 1 && this.topicType == 3) {
            drawLabel(canvas, "说的是态度", 75.0f, 85.0f);
        }
        if (this.variant == 1 && this.topicType == 0) {
            drawLabel(canvas, "需要的灯留着", 75.0f, 85.0f);
        }
        // This matches the save made before the translate.
        canvas.restore();
    }

    /**
     * Alpha and color filters are ignored, and neither the asset nor the paint changes.
     */
    @Override // android.graphics.drawable.Drawable
    public void setAlpha(int i) {
    }

    @Override // android.graphics.drawable.Drawable
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override // android.graphics.drawable.Drawable
    public int getOpacity() {
        return -3;
    }
}
