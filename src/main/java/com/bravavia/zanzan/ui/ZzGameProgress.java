/*
 * Draws a horizontal ProgressBar in one of two modes, chosen in onDraw. When the maximum is 8 or
 * less it draws a row of acorn icons; otherwise it draws a gold-filled track with one tile per
 * step. In acorn mode the newest filled acorn can play a short pop, driven by animStartTime and
 * animIndex. startAnimation sets these, and stopAnimation, setProgress, loss of window focus and
 * detaching clear them. setProgress also refreshes the content description with the clamped
 * progress and maximum.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.bravavia.zanzan.R;

public final class ZzGameProgress extends ProgressBar {

    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Path path = new Path();
    /**
     * Uptime in milliseconds when the pop began; zero means no pop is running.
     */
    public long animStartTime;
    /**
     * Progress value captured by startAnimation; the acorn at index animIndex - 1 is the one that
     * pops.
     */
    public int animIndex;
    /**
     * Track-mode tile look: 2 draws a tilted oval, and any other value draws a rounded tile with a
     * lighter top band.
     */
    public int tileShape = 1;

    public ZzGameProgress(Context context, AttributeSet attrs) {
        // Uses the horizontal bar style attribute as the default style, so the base class sets up
        // a determinate horizontal bar.
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
        setIndeterminate(false);
    }

    // Draws one acorn per step, in a 100x100 unit box scaled to the tile size.
    public final void drawAcorns(Canvas canvas) {
        // Clamps the maximum to at least 1 and the progress into 0..max, so later divisions and
        // the loop stay valid on zero or out-of-range values.
        int max = Math.max(1, getMax());
        int progress = Math.max(0, Math.min(max, getProgress()));
        float density = getResources().getDisplayMetrics().density;
        // The acorn size is the largest that fits the height minus 2dp and the width, with gaps a
        // quarter of an acorn, capped at 24dp. Example: density 2, width 400, height 60, max 4
        // gives 400/4.75≈84.2 and a height limit of 56, so the 48 cap wins.
        float scale = Math.min(density * 24f,
                Math.max(0f,
                        Math.min(getHeight() - density * 2f,
                                getWidth() / (max + (max - 1) * 0.25f))));
        // Continuing the example, spacing is min(16, 12) = 12.
        float spacing = Math.min(density * 8f, scale * 0.25f);
        // Centers the row: 4*48 + 3*12 = 228, so startX = (400 - 228)/2 = 86.
        float startX = (getWidth() - (max * scale + (max - 1) * spacing)) / 2f;
        // Fraction of the 600 ms pop that has elapsed; 1 when no pop was started.
        float animProgress = animStartTime == 0 ? 1f : Math.min(1f, (SystemClock.uptimeMillis() - animStartTime) / 600f);
        boolean animating = animProgress < 1f;
        // Clearing the start time once the pop ends makes the check below skip the pop on later
        // redraws.
        if (!animating) animStartTime = 0;
        for (int i = 0; i < max; i++) {
            boolean active = i < progress;
            float left = startX + i * (scale + spacing);
            float top = (getHeight() - scale) / 2f;
            int save = canvas.save();
            canvas.translate(left, top);
            // Maps the 100-unit drawing box onto scale pixels.
            canvas.scale(scale / 100f, scale / 100f);
            if (animStartTime > 0 && i == animIndex - 1 && active) {
                // The scale eases from 0.78 to 1 over the first 300 ms around the box center. At
                // 150 ms, animProgress 0.25 gives sin(π/4)≈0.707, so the scale is ≈0.936.
                float puff = 0.78f + 0.22f * (float) Math.sin(Math.min(1f, animProgress * 2f) * Math.PI / 2f);
                canvas.scale(puff, puff, 50f, 50f);
            }
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(getContext().getColor(active
                    ? R.color.zz_acorn_shell : R.color.zz_acorn_wait));
            // Rewinding reuses the shared path's storage; the same shell path is then filled and
            // stroked.
            path.rewind();
            path.moveTo(24f, 39f);
            path.cubicTo(17f, 68f, 31f, 84f, 50f, 94f);
            path.cubicTo(69f, 84f, 83f, 68f, 76f, 39f);
            path.close();
            canvas.drawPath(path, paint);
            paint.setColor(getContext().getColor(active
                    ? R.color.zz_acorn_shell_edge : R.color.zz_acorn_wait_edge));
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(3f);
            canvas.drawPath(path, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(getContext().getColor(active
                    ? R.color.zz_acorn_cap : R.color.zz_acorn_wait_edge));
            canvas.drawRoundRect(17f, 26f, 83f, 48f, 10f, 10f, paint);
            paint.setColor(getContext().getColor(active
                    ? R.color.zz_acorn_cap_light : R.color.zz_acorn_wait));
            canvas.drawRoundRect(22f, 27f, 78f, 35f, 6f, 6f, paint);
            paint.setColor(getContext().getColor(active
                    ? R.color.zz_acorn_shell_edge : R.color.zz_acorn_wait_edge));
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(6f);
            paint.setStrokeCap(Paint.Cap.ROUND);
            path.rewind();
            path.moveTo(49f, 28f);
            path.quadTo(47f, 12f, 63f, 8f);
            canvas.drawPath(path, paint);
            // Only filled acorns get the highlight stripe and the green check mark.
            if (active) {
                paint.setColor(getContext().getColor(R.color.zz_acorn_light));
                paint.setStrokeWidth(7f);
                canvas.drawLine(30f, 53f, 30f, 68f, paint);
                paint.setColor(getContext().getColor(R.color.zz_fg_green));
                paint.setStrokeWidth(5f);
                canvas.drawLine(40f, 65f, 48f, 73f, paint);
                canvas.drawLine(48f, 73f, 65f, 55f, paint);
            }
            // Leaves the paint in fill style for the next acorn and for the caller.
            paint.setStyle(Paint.Style.FILL);
            // Undoes this acorn's translate, scale and pop, so the next acorn starts from the
            // view's own coordinates.
            canvas.restoreToCount(save);
        }
        // Requests another frame only while the pop is still under 600 ms.
        if (animating) postInvalidateOnAnimation();
    }

    public void startAnimation() {
        // No pop when animations are off, the view isn't visible and focused, nothing is filled,
        // or the bar is in track mode, which has no pop.
        if (!PanelHelper.areAnimationsEnabled() || !isAttachedToWindow() || !hasWindowFocus()
                || getProgress() <= 0 || getMax() > 8) return;
        animIndex = getProgress();
        animStartTime = SystemClock.uptimeMillis();
        postInvalidateOnAnimation();
    }

    public void stopAnimation() {
        animStartTime = 0;
        invalidate();
    }

    public void setTileShape(int tileShape) {
        this.tileShape = tileShape;
        invalidate();
    }

    @Override
    public void onDetachedFromWindow() {
        stopAnimation();
        super.onDetachedFromWindow();
    }

    @Override
    public synchronized void onDraw(Canvas canvas) {
        if (getMax() <= 8) {
            drawAcorns(canvas);
            return;
        }
        int max = Math.max(1, getMax());
        int progress = Math.max(0, Math.min(max, getProgress()));
        float density = getResources().getDisplayMetrics().density;
        float tile = 5f * density;
        float y = getHeight() / 2f;
        // The track allows 28dp per step but keeps 9dp free on each side. Example: density 2,
        // width 400, max 10 gives min(364, 560) = 364 and left = 18.
        float trackWidth = Math.min(getWidth() - 18f * density, max * 28 * density);
        float left = (getWidth() - trackWidth) / 2f;
        float right = left + trackWidth;
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(4f * density);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(getContext().getColor(R.color.zz_joy_track));
        canvas.drawLine(left, y, right, y, paint);
        paint.setColor(getContext().getColor(R.color.zz_fg_gold));
        // The gold part grows with progress: 4 of 10 ends at 18 + 364*0.4 = 163.6.
        canvas.drawLine(left, y, left + (right - left) * progress / max, y, paint);
        for (int i = 0; i < max; i++) {
            // Each tile sits at the end of its step, so the last tile lands on the track's right
            // end.
            float next = left + (right - left) * (i + 1) / max;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(getContext().getColor(i < progress
                    ? R.color.zz_theme_gold : R.color.zz_joy_tile));
            if (tileShape == 2) {
                // Rotates around the tile's own center, and restore keeps the rotation from
                // affecting the next tile.
                canvas.save();
                canvas.rotate(-30f, next, y);
                canvas.drawOval(next - tile * 0.65f, y - tile, next + tile * 0.65f, y + tile, paint);
                canvas.restore();
            } else {
                canvas.drawRoundRect(next - tile * 0.8f, y - tile * 0.6f,
                        next + tile * 0.8f, y + tile, 3f * density, 3f * density, paint);
                paint.setColor(getContext().getColor(R.color.zz_theme_paper_edge));
                canvas.drawRoundRect(next - tile, y - tile, next + tile,
                        y - tile * 0.35f, 2f * density, 2f * density, paint);
            }
            if (i < progress) {
                paint.setColor(getContext().getColor(R.color.zz_fg_green));
                paint.setStrokeWidth(1.6f * density);
                canvas.drawLine(next - 2f * density, y, next - 0.5f * density,
                        y + 2f * density, paint);
                canvas.drawLine(next - 0.5f * density, y + 2f * density,
                        next + 2.5f * density, y - 2f * density, paint);
            }
        }
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (!hasWindowFocus) stopAnimation();
    }

    @Override
    public synchronized void setProgress(int progress) {
        // Changing the value cancels a running pop, so startAnimation must be called after
        // setProgress to animate the new step.
        if (progress != getProgress()) animStartTime = 0;
        super.setProgress(progress);
        // The text clamps the progress to the maximum, matching what is drawn.
        setContentDescription(getContext().getString(R.string.zz_joy_progress,
                Math.min(progress, getMax()), getMax()));
        invalidate();
    }
}
