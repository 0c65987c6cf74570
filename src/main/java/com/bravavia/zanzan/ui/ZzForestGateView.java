/*
 * Draws the quest gate bitmap fitted at a 3:2 aspect and centred in the view, then draws the title
 * centred across the gate, 17% down from its top edge. The text size starts at 8.8% of the gate
 * width and is reduced if the title would be wider than 43% of the gate. setNight applies one
 * color filter to both paints so the bitmap and the text dim together.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.bravavia.zanzan.R;

import androidx.core.content.res.ResourcesCompat;

/** Quest gate bitmap with the quest title drawn onto it. */
public final class ZzForestGateView extends View {

    public final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF bounds = new RectF();
    public final Bitmap gateBitmap;
    public final String title;

    public ZzForestGateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Decoded per instance at its density-scaled size; onDraw stretches it into the fitted
        // bounds.
        gateBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.zz_quest_gate);
        title = context.getString(R.string.zz_quest_title);
        textPaint.setTypeface(ResourcesCompat.getFont(context, R.font.zz_misans_demibold));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(context.getColor(R.color.zz_forest_gate_ink));
        setContentDescription(context.getString(R.string.zz_quest_entry));
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Fits a 3:2 box inside the view: a 600×300 view gives gateWidth min(600, 450) = 450,
        // gateHeight 300, left 75, top 0.
        float gateWidth = Math.min(getWidth(), getHeight() * 1.5f);
        float gateHeight = gateWidth / 1.5f;
        float left = (getWidth() - gateWidth) / 2f;
        float top = (getHeight() - gateHeight) / 2f;
        bounds.set(left, top, left + gateWidth, top + gateHeight);
        canvas.drawBitmap(gateBitmap, null, bounds, bitmapPaint);
        // Shrink the title when it is wider than 43% of the gate.
        textPaint.setTextSize(gateWidth * 0.088f);
        float maxTextWidth = gateWidth * 0.43f;
        if (textPaint.measureText(title) > maxTextWidth) {
            // Text width grows roughly in proportion to size, so scaling by the ratio lands near
            // the limit: a gate 450 wide starts at size 39.6 with a 193.5 limit, and a title
            // measuring 250 drops to about 30.7.
            textPaint.setTextSize(textPaint.getTextSize() * maxTextWidth / textPaint.measureText(title));
        }
        // Ascent is negative, so subtracting half of ascent plus descent places the glyphs'
        // vertical centre on the 17% line instead of the baseline.
        float textY = top + gateHeight * 0.17f
                - (textPaint.ascent() + textPaint.descent()) / 2f;
        canvas.drawText(title, left + gateWidth * 0.5f, textY, textPaint);
    }

    public void setNight(boolean night) {
        if (night) {
            // Dimmed, slightly bluer tint for night mode.
            ColorMatrix matrix = new ColorMatrix(new float[] {
                    0.62f, 0f, 0f, 0f, 0f,
                    0f, 0.69f, 0f, 0f, 0f,
                    0f, 0f, 0.83f, 0f, 5f,
                    0f, 0f, 0f, 1f, 0f
            });
            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
            bitmapPaint.setColorFilter(filter);
            textPaint.setColorFilter(filter);
        } else {
            bitmapPaint.setColorFilter(null);
            textPaint.setColorFilter(null);
        }
        // Both branches redraw so the filter change shows at once.
        invalidate();
    }
}
