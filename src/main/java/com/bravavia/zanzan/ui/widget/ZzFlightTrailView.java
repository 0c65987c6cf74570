/*
 * Draws a tapering trail behind a head that moves along a path. setFlightPath copies and measures
 * the path, and setProgress puts the head at that fraction of its length. The trail reaches back
 * up to a maximum length that shrinks as landingProgress rises, while trailAlpha scales its
 * opacity. Each onDraw samples 33 points from head to tail with updateSamples; drawBody then fills
 * quads between them and drawHighlight strokes a thin line over the front part. Both read the
 * arrays updateSamples fills, so it must run first.
 */
package com.bravavia.zanzan.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.util.AttributeSet;
import android.view.View;

import com.bravavia.zanzan.R;

import androidx.annotation.Nullable;

import androidx.core.content.ContextCompat;

public class ZzFlightTrailView extends View {
    public static final int TRAIL_SEGMENTS = 32;
    public static final float HEAD_FRACTION = 0.18f;
    public static final float TAIL_FRACTION = 0.58f;
    public final Path flightPath = new Path();
    public final PathMeasure pathMeasure = new PathMeasure();
    public final Path bodyPath = new Path();
    public final Paint bodyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Index 0 is the head and index 32 the tail.
     */
    public final float[] xs = new float[TRAIL_SEGMENTS + 1];
    public final float[] ys = new float[TRAIL_SEGMENTS + 1];
    /**
     * Despite the names, these hold each sample's unit normal, not its tangent.
     */
    public final float[] tangentX = new float[TRAIL_SEGMENTS + 1];
    public final float[] tangentY = new float[TRAIL_SEGMENTS + 1];
    public final float[] bodyHalfWidths = new float[TRAIL_SEGMENTS + 1];
    public final float[] tailHalfWidths = new float[TRAIL_SEGMENTS + 1];
    public final float[] point = new float[2];
    public final float[] tangent = new float[2];
    public final float maxTrailLength;
    public final float headHalfWidth;
    public final float maxHalfWidth;
    public final float highlightWidth;

    public float progress;
    public float pathLength;
    public float trailAlpha = 1f;
    public float landingProgress;

    public ZzFlightTrailView(Context context) {
        this(context, null);
    }

    public ZzFlightTrailView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ZzFlightTrailView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        maxTrailLength = getResources().getDimension(R.dimen.login_flight_trail_length);
        headHalfWidth = getResources().getDimension(R.dimen.login_flight_trail_head_half_width);
        maxHalfWidth = getResources().getDimension(R.dimen.login_flight_trail_max_half_width);
        highlightWidth = getResources().getDimension(R.dimen.login_flight_trail_highlight_width);
        bodyPaint.setStyle(Paint.Style.FILL);
        bodyPaint.setDither(true);
        bodyPaint.setColor(ContextCompat.getColor(context, R.color.login_flight_trail_body));
        highlightPaint.setStyle(Paint.Style.STROKE);
        highlightPaint.setStrokeCap(Paint.Cap.ROUND);
        highlightPaint.setStrokeJoin(Paint.Join.ROUND);
        highlightPaint.setDither(true);
        highlightPaint.setColor(ContextCompat.getColor(context, R.color.login_flight_trail_highlight));
    }

    public void setFlightPath(Path path) {
        flightPath.set(path);
        pathMeasure.setPath(flightPath, false);
        pathLength = pathMeasure.getLength();
        invalidate();
    }

    public void setProgress(float progress) {
        this.progress = clamp01(progress);
        invalidate();
    }

    public void setTrailAlpha(float alpha) {
        trailAlpha = clamp01(alpha);
        invalidate();
    }

    public void setLandingProgress(float progress) {
        landingProgress = clamp01(progress);
        invalidate();
    }

    public void reset() {
        progress = 0f;
        trailAlpha = 1f;
        landingProgress = 0f;
        flightPath.reset();
        pathMeasure.setPath(null, false);
        pathLength = 0f;
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (pathLength <= 0f || progress <= 0f || trailAlpha <= 0f) return;

        float headDistance = pathLength * progress;
        // The trail never reaches behind the path start and shrinks to 22% of the maximum at full
        // landing. With length 1000, progress 0.1 and maximum 300, it is 100.
        float trailLength = Math.min(headDistance, maxTrailLength * (1f - landingProgress * 0.78f));
        if (trailLength <= 0f) return;

        updateSamples(headDistance, trailLength);
        drawBody(canvas);
        drawHighlight(canvas);
    }

    public final void updateSamples(float headDistance, float trailLength) {
        for (int index = 0; index <= TRAIL_SEGMENTS; index++) {
            float ratio = index / (float) TRAIL_SEGMENTS;
            // Samples run backward from the head and are clamped at the path start.
            float distance = Math.max(0f, headDistance - trailLength * ratio);
            pathMeasure.getPosTan(distance, point, tangent);
            float length = (float) Math.hypot(tangent[0], tangent[1]);
            // The tangent is turned a quarter turn, (-ty, tx), and normalised; a zero tangent
            // falls back to straight up.
            float normalX = length == 0f ? 0f : -tangent[1] / length;
            float normalY = length == 0f ? -1f : tangent[0] / length;
            float halfWidth = widthAt(ratio) * (1f - landingProgress * 0.28f);

            xs[index] = point[0];
            ys[index] = point[1];
            tangentX[index] = normalX;
            tangentY[index] = normalY;
            // The +normal edge sits at 76% of the half-width and the other at 114%, so the body is
            // off-centre on the path.
            bodyHalfWidths[index] = halfWidth * 0.76f;
            tailHalfWidths[index] = halfWidth * 1.14f;
        }
    }

    /**
     * Widens linearly from headHalfWidth at the head to maxHalfWidth at 18% of the length, then
     * tapers to zero at the tail as (1 - p)^0.72. At ratio 0.59, p is 0.5 and the width is about
     * 0.61 of the maximum.
     */
    public final float widthAt(float ratio) {
        if (ratio <= HEAD_FRACTION) {
            return headHalfWidth + (maxHalfWidth - headHalfWidth) * (ratio / HEAD_FRACTION);
        }
        float tailProgress = (ratio - HEAD_FRACTION) / (1f - HEAD_FRACTION);
        return maxHalfWidth * (float) Math.pow(1f - tailProgress, 0.72f);
    }

    public final void drawBody(Canvas canvas) {
        // Painted tail first so segments nearer the head land on top. Each quad joins samples
        // index and index + 1, with alpha taken at its midpoint: at full trailAlpha, about 216 at
        // the head down to about 20 at the tail.
        for (int index = TRAIL_SEGMENTS - 1; index >= 0; index--) {
            float ratio = (index + 0.5f) / TRAIL_SEGMENTS;
            float alpha = trailAlpha * 218f * (float) Math.pow(1f - ratio, 0.58f);
            bodyPaint.setAlpha(Math.round(alpha));
            bodyPath.reset();
            bodyPath.moveTo(xs[index] + tangentX[index] * bodyHalfWidths[index], ys[index] + tangentY[index] * bodyHalfWidths[index]);
            bodyPath.lineTo(xs[index + 1] + tangentX[index + 1] * bodyHalfWidths[index + 1], ys[index + 1] + tangentY[index + 1] * bodyHalfWidths[index + 1]);
            bodyPath.lineTo(xs[index + 1] - tangentX[index + 1] * tailHalfWidths[index + 1], ys[index + 1] - tangentY[index + 1] * tailHalfWidths[index + 1]);
            bodyPath.lineTo(xs[index] - tangentX[index] * tailHalfWidths[index], ys[index] - tangentY[index] * tailHalfWidths[index]);
            bodyPath.close();
            canvas.drawPath(bodyPath, bodyPaint);
        }
    }

    public final void drawHighlight(Canvas canvas) {
        // round(32 × 0.58) gives 19, so the highlight covers the 19 segments nearest the head.
        int highlightSegments = Math.round(TRAIL_SEGMENTS * TAIL_FRACTION);
        for (int index = highlightSegments - 1; index >= 0; index--) {
            // Ratio is rescaled to the highlight's own length, so alpha falls from near 108 toward
            // 0 and width toward 45% by its last segment rather than at the tail.
            float ratio = ((index + 0.5f) / TRAIL_SEGMENTS) / TAIL_FRACTION;
            float alpha = trailAlpha * 108f * (1f - ratio);
            highlightPaint.setAlpha(Math.round(alpha));
            highlightPaint.setStrokeWidth(highlightWidth * (1f - ratio * 0.55f));
            // The line runs 28% of the body half-width toward the +normal edge.
            float startOffset = bodyHalfWidths[index] * 0.28f;
            float endOffset = bodyHalfWidths[index + 1] * 0.28f;
            canvas.drawLine(
                    xs[index] + tangentX[index] * startOffset, ys[index] + tangentY[index] * startOffset,
                    xs[index + 1] + tangentX[index + 1] * endOffset, ys[index + 1] + tangentY[index + 1] * endOffset,
                    highlightPaint
            );
        }
    }

    public final float clamp01(float value) {
        return Math.max(0f, Math.min(1f, value));
    }
}
