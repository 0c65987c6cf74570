/*
 * Draws a round token icon in a 64x64 space scaled to its bounds, choosing the glyph from a state
 * read from the supplier at each draw. A negative state draws a ring with a bar. Otherwise wavy
 * selects a waveform; without it, state 0 draws a speaker with a cross and any other state a note.
 * The ink color follows the state, and the drawable's alpha is multiplied into every color.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.bravavia.zanzan.R;

import java.util.function.IntSupplier;

public final class NoteTokenDrawable extends Drawable {
    public final Context context;
    public final IntSupplier stateSupplier;
    public final boolean wavy;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public final Path path = new Path();
    /**
     * Kept apart from the paint because each setColor in draw resets the paint's alpha.
     */
    private int alpha = 255;

    public NoteTokenDrawable(Context context, IntSupplier stateSupplier, boolean wavy) {
        this.context = context;
        this.stateSupplier = stateSupplier;
        this.wavy = wavy;
    }

    @Override public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        int save = canvas.save();
        canvas.translate(bounds.left, bounds.top);
        canvas.scale(bounds.width() / 64f, bounds.height() / 64f);
        int state = stateSupplier.getAsInt();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(context.getColor(R.color.zz_guided_paper));
        // Scales the color's own alpha by the drawable alpha: an opaque color at alpha 128 draws
        // at 255*128/255 = 128.
        paint.setAlpha(paint.getAlpha() * alpha / 255);
        canvas.drawCircle(32f, 32f, 29f, paint);
        paint.setColor(context.getColor(state < 0
                ? R.color.zz_guided_ink
                : state == 1 ? R.color.zz_mw_bright : state == 2 ? R.color.zz_mw_short : R.color.zz_mw_round));
        paint.setAlpha(paint.getAlpha() * alpha / 255);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        if (state < 0) {
            // The arc starts at 35 degrees and sweeps 285, leaving a 75-degree gap.
            canvas.drawArc(12f, 12f, 52f, 52f, 35f, 285f, false, paint);
            canvas.drawLine(25f, 32f, 39f, 32f, paint);
        } else if (wavy) {
            // The path is reused across draws, so it is rewound before each shape.
            path.rewind();
            // 41 samples map to x=12..52, one unit apart, and steps of π/10 make the 40 steps span
            // 4π, two full sine periods.
            for (int step = 0; step <= 40; ++step) {
                double angle = step * Math.PI / 10d;
                double value = Math.sin(angle);
                // The base and harmonic amplitudes sum to 1.65, so dividing by 1.65 keeps the
                // value within ±1 and the curve within 15 units of the centre line.
                if (state == 1) value = (value + Math.sin(2d * angle) * .45d + Math.sin(angle * 3d) * .2d) / 1.65d;
                // Decays the wave so that by the last step the factor is exp(-40/11), about 0.026.
                if (state == 2) value *= Math.exp(-step / 11d);
                float amplitude = (float) value * 15f;
                float y = 32f - amplitude;
                if (step == 0) path.moveTo(12f, y);
                else path.lineTo(12f + step, y);
            }
            canvas.drawPath(path, paint);
        } else if (state == 0) {
            path.rewind();
            path.moveTo(18f, 27f);
            path.lineTo(25f, 27f);
            path.lineTo(34f, 19f);
            path.lineTo(34f, 45f);
            path.lineTo(25f, 37f);
            path.lineTo(18f, 37f);
            path.close();
            canvas.drawPath(path, paint);
            canvas.drawLine(41f, 27f, 49f, 37f, paint);
            canvas.drawLine(49f, 27f, 41f, 37f, paint);
        } else {
            paint.setStyle(Paint.Style.FILL);
            canvas.drawOval(18f, 37f, 35f, 49f, paint);
            canvas.drawRect(31f, 14f, 35f, 42f, paint);
            path.rewind();
            path.moveTo(35f, 14f);
            path.cubicTo(50f, 20f, 49f, 27f, 41f, 31f);
            path.cubicTo(44f, 23f, 40f, 23f, 35f, 22f);
            path.close();
            canvas.drawPath(path, paint);
        }
        canvas.restoreToCount(save);
    }

    /**
     * The paint alpha set here is replaced by the setColor calls in draw; the stored field is what
     * draw applies.
     */
    @Override public void setAlpha(int alpha) { this.alpha = alpha; paint.setAlpha(alpha); }
    @Override public void setColorFilter(ColorFilter colorFilter) { paint.setColorFilter(colorFilter); }
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
