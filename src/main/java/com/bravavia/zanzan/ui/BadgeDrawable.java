/*
 * Draws a square badge: a filled disc in a state-dependent color with a stroked glyph for that
 * feedback state on top. The constructor fixes the colors and an initial square size. draw maps a
 * 32-unit design grid onto the bounds and rebuilds the shared Paint and Path on every call.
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

public final class BadgeDrawable extends Drawable {
    public final ZzGameFeedback.FeedbackState kind;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Path path = new Path();
    public final int fillColor;
    public final int inkColor;
    public int alpha = 255;

    public BadgeDrawable(Context context, ZzGameFeedback.FeedbackState kind) {
        this.kind = kind;
        // SUCCESS, RETRY and UNSAVED each pick their own fill, and every other state falls back to
        // the guide fill.
        fillColor = context.getColor(kind == ZzGameFeedback.FeedbackState.SUCCESS  ? R.color.zz_feedback_success_fill
                        : kind == ZzGameFeedback.FeedbackState.RETRY  ? R.color.zz_feedback_retry_fill
                        : kind == ZzGameFeedback.FeedbackState.UNSAVED ? R.color.zz_feedback_save_fill
                        : R.color.zz_feedback_guide_fill);
        inkColor = context.getColor(R.color.zz_guided_ink);
        int size = context.getResources().getDimensionPixelSize(R.dimen.zz_feedback_icon);
        // Bounds start as a square of the icon dimension, and a caller's later setBounds replaces
        // them.
        setBounds(0, 0, size, size);
    }

    @Override public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        int saved = canvas.save();
        canvas.translate(bounds.left, bounds.top);
        // For example, 48-pixel bounds give a factor of 1.5, so the radius-15 disc spans 22.5
        // pixels.
        canvas.scale(bounds.width() / 32f, bounds.height() / 32f);
        paint.setColor(fillColor);
        // setColor also overwrites the paint's alpha, so the stored alpha is reapplied after each
        // color change.
        paint.setAlpha(alpha);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(16f, 16f, 15f, paint);
        paint.setColor(inkColor);
        paint.setAlpha(alpha);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2.4f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        // rewind clears the glyph built by the previous draw, which would otherwise be stroked
        // again.
        path.rewind();
        switch (kind) {
            case SUCCESS:
                path.moveTo(8f, 16f);
                path.lineTo(14f, 22f);
                path.lineTo(25f, 10f);
                canvas.drawPath(path, paint);
                break;
            case RETRY:
                // The arc sweeps 285 degrees from -45, leaving a 75-degree gap, and the short path
                // adds an arrowhead.
                canvas.drawArc(7f, 7f, 25f, 25f, -45f, 285f, false, paint);
                path.moveTo(6f, 10f);
                path.lineTo(7f, 17f);
                path.lineTo(13f, 14f);
                canvas.drawPath(path, paint);
                break;
            case UNSAVED:
                canvas.drawRoundRect(7f, 6f, 25f, 25f, 3f, 3f, paint);
                canvas.drawLine(16f, 10f, 16f, 16f, paint);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(16f, 21f, 1.5f, paint);
                break;
            default:
                canvas.drawCircle(16f, 13f, 7f, paint);
                canvas.drawLine(13f, 22f, 19f, 22f, paint);
                canvas.drawLine(14f, 26f, 18f, 26f, paint);
                break;
        }
        // This undoes the translate and scale, leaving the caller's canvas as it was.
        canvas.restoreToCount(saved);
    }

    @Override public void setAlpha(int alpha) {
        this.alpha = alpha;
        invalidateSelf();
    }

    @Override public void setColorFilter(ColorFilter filter) {
        paint.setColorFilter(filter);
        invalidateSelf();
    }

    @Override public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
