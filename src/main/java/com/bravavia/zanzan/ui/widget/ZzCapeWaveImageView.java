/*
 * Draws its bitmap as a rippling sheet when the drawable is a BitmapDrawable and waveAmount is
 * above zero. In that case the bitmap is stretched over the padded area through a 24 by 4 mesh
 * whose vertices a travelling wave moves up and down; otherwise ordinary ImageView drawing is
 * used. Callers animate setWavePhase and set the strength with setWaveAmount, and both setters
 * redraw.
 */
package com.bravavia.zanzan.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import androidx.annotation.Nullable;

public class ZzCapeWaveImageView extends AppCompatImageView {
    public static final int COLUMNS = 24;
    public static final int ROWS = 4;
    public static final float WAVE_START_FRACTION = 0.28f;

    public final Paint meshPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Holds 25 by 5 vertices stored row by row as x,y pairs, the 250 floats drawBitmapMesh needs
     * for a 24 by 4 mesh.
     */
    public final float[] meshVertices = new float[(COLUMNS + 1) * (ROWS + 1) * 2];
    public float wavePhase;
    public float waveAmount;

    public ZzCapeWaveImageView(Context context) {
        super(context);
    }

    public ZzCapeWaveImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ZzCapeWaveImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        if (!(drawable instanceof BitmapDrawable) || waveAmount <= 0f) {
            super.onDraw(canvas);
            return;
        }
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        if (bitmap == null || bitmap.isRecycled()) {
            super.onDraw(canvas);
            return;
        }
        // The mesh spans the padded content box directly, so the scale type and image matrix play
        // no part here.
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float usableWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        float usableHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        if (usableWidth <= 0f || usableHeight <= 0f) return;

        float primaryAmplitude = usableHeight * 0.055f * waveAmount;
        float crossAmplitude = usableHeight * 0.012f * waveAmount;
        int vertexIndex = 0;
        for (int row = 0; row <= ROWS; row++) {
            float yRatio = row / (float) ROWS;
            for (int column = 0; column <= COLUMNS; column++) {
                float xRatio = column / (float) COLUMNS;
                // Columns in the left 28% stay fixed. Beyond that, anchored climbs from 0 to 1 and
                // a smoothstep turns it into the displacement weight; for example, xRatio 0.5
                // gives anchored 0.31 and anchor 0.22.
                float anchored = Math.max(0f, (xRatio - WAVE_START_FRACTION) / (1f - WAVE_START_FRACTION));
                float anchor = anchored * anchored * (3f - 2f * anchored);
                float primary = (float) Math.sin(wavePhase - 1.35f * (anchored * Math.PI))
                        + 0.22f * (float) Math.sin(wavePhase * 2f - 0.55f * (anchored * Math.PI));
                // Is -1 on the top row, 0 in the middle and +1 at the bottom, so the smaller cross
                // term moves the top and bottom edges in opposite directions.
                float outerFlap = 2f * (yRatio - 0.5f);
                float dy = primaryAmplitude * anchor * primary
                        + crossAmplitude * anchor * outerFlap * (float) Math.cos(wavePhase - anchored * Math.PI);
                meshVertices[vertexIndex++] = left + usableWidth * xRatio;
                meshVertices[vertexIndex++] = top + usableHeight * yRatio + dy;
            }
        }
        canvas.drawBitmapMesh(bitmap, COLUMNS, ROWS, meshVertices, 0, null, 0, meshPaint);
    }

    public void setWaveAmount(float amount) {
        waveAmount = Math.max(0f, Math.min(1f, amount));
        invalidate();
    }

    public void setWavePhase(float phase) {
        wavePhase = phase;
        invalidate();
    }
}
