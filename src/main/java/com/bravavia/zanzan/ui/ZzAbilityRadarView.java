/*
 * Draws a six-axis radar chart: four grid rings, the spokes, a filled and outlined data polygon,
 * dots at non-zero values, and the axis labels. setData clamps the values and requests a redraw.
 * Axis 0 points straight up, and the others follow clockwise every 60 degrees. Rings and data
 * shapes all go through drawPolygon, which reuses one Path, and one Paint is shared throughout, so
 * its style, width and color must be set before each shape.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.bravavia.zanzan.R;

/** 能力象限雷达图。
 *  6 轴：语言、数学、英语、观察、逻辑、生活。值 0..1 由外部传入。 */
public final class ZzAbilityRadarView extends View {

    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Path path = new Path();
    /**
     * One value per axis, each in 0..1 and matched by index with labels.
     */
    public final float[] values = new float[6];
    /**
     * Replaced only by an array holding at least six entries.
     */
    public String[] labels = new String[]{"语言", "数学", "英语", "观察", "逻辑", "生活"};

    public ZzAbilityRadarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTypeface(androidx.core.content.res.ResourcesCompat.getFont(getContext(), R.font.zz_misans_regular));
        // Not exposed to accessibility services.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    /**
     * Missing entries become 0, and out-of-range values are clamped. For example, vals {1.4, 0.5}
     * gives {1, 0.5, 0, 0, 0, 0}. Labels are copied, so later changes by the caller have no
     * effect; null or short label arrays keep the current labels.
     */
    public void setData(float[] vals, String[] axisLabels) {
        for (int i = 0; i < values.length; i++) {
            float v = (vals == null || i >= vals.length) ? 0f : vals[i];
            values[i] = Math.max(0f, Math.min(1f, v));
        }
        if (axisLabels != null && axisLabels.length >= 6) labels = axisLabels.clone();
        invalidate();
    }

    @Override public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float density = getResources().getDisplayMetrics().density;
        float cx = getWidth() / 2f;
        // The center is moved down by 3dp.
        float cy = getHeight() / 2f + 3f * density;
        // Labels sit at 1.3 times the radius horizontally, so they stay inside the view. With a
        // width of 300, the radius is 96, and the side labels are centered about 108px from the
        // center, within the 150px half-width.
        float radius = Math.min(getWidth(), getHeight()) * 0.32f;
        ZzAbilityRadarView.this.paint.setStyle(Paint.Style.STROKE);
        ZzAbilityRadarView.this.paint.setStrokeWidth(1.2f * density);

        // 4 环网格（最外环偏浓）
        for (int ring = 1; ring <= 4; ring++) {
            // The outer ring uses alpha 0x55, and the inner rings use 0x33.
            ZzAbilityRadarView.this.paint.setColor(ring == 4 ? 0x55759B62 : 0x33759B62);
            drawPolygon(canvas, cx, cy, radius * ring / 4f, null, ZzAbilityRadarView.this.paint);
        }
        // 轴线
        ZzAbilityRadarView.this.paint.setColor(0x33759B62);
        for (int i = 0; i < 6; i++) {
            // Screen y grows downward, so i=0 gives -90 degrees (up), i=1 gives -30 degrees (upper
            // right), and so on clockwise.
            double angle = -Math.PI / 2 + i * Math.PI / 3.0;
            canvas.drawLine(cx, cy, cx + (float) Math.cos(angle) * radius,
                    cy + (float) Math.sin(angle) * radius, ZzAbilityRadarView.this.paint);
        }
        // 数据区：半透明填充 + 描边。
        ZzAbilityRadarView.this.paint.setStyle(Paint.Style.FILL);
        ZzAbilityRadarView.this.paint.setColor(0x553B8A60);
        // The same shape is drawn twice, first filled, then outlined with a thicker stroke.
        drawPolygon(canvas, cx, cy, radius, values, ZzAbilityRadarView.this.paint);
        ZzAbilityRadarView.this.paint.setStyle(Paint.Style.STROKE);
        ZzAbilityRadarView.this.paint.setStrokeWidth(2.4f * density);
        ZzAbilityRadarView.this.paint.setColor(0xFF267C60);
        drawPolygon(canvas, cx, cy, radius, values, ZzAbilityRadarView.this.paint);
        ZzAbilityRadarView.this.paint.setStyle(Paint.Style.FILL);
        // 数据点
        for (int i = 0; i < 6; i++) {
            double angle = -Math.PI / 2 + i * Math.PI / 3.0;
            // A zero value would put its dot at the center, so it is skipped.
            if (values[i] > 0f) {
                canvas.drawCircle(cx + (float) Math.cos(angle) * radius * values[i],
                        cy + (float) Math.sin(angle) * radius * values[i], 3.5f * density, ZzAbilityRadarView.this.paint);
            }
        }
        // 轴标签
        ZzAbilityRadarView.this.paint.setColor(0xFF5C432D);
        ZzAbilityRadarView.this.paint.setTextSize(12.5f * density);
        ZzAbilityRadarView.this.paint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < 6; i++) {
            double angle = -Math.PI / 2 + i * Math.PI / 3.0;
            // drawText places the baseline at y; the extra 4dp moves it down.
            canvas.drawText(labels[i], cx + (float) Math.cos(angle) * radius * 1.3f,
                    cy + (float) Math.sin(angle) * radius * 1.22f + 4f * density, ZzAbilityRadarView.this.paint);
        }
    }

    /**
     * A null vals array draws a regular hexagon of the given radius; otherwise each vertex is
     * scaled by vals[i], which must have at least six entries. Resetting the shared Path avoids an
     * allocation per shape.
     */
    public final void drawPolygon(Canvas canvas, float cx, float cy, float radius, float[] vals, Paint p) {
        path.reset();
        for (int i = 0; i < 6; i++) {
            double angle = -Math.PI / 2 + i * Math.PI / 3.0;
            float r = radius * (vals == null ? 1f : vals[i]);
            float x = cx + (float) Math.cos(angle) * r;
            float y = cy + (float) Math.sin(angle) * r;
            if (i == 0) path.moveTo(x, y); else path.lineTo(x, y);
        }
        path.close();
        canvas.drawPath(path, p);
    }
}
