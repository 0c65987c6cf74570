/*
 * Draws twelve rounded bars around the center, fading from dim to full alpha, and turns them in
 * 30-degree steps while a looping animator runs. The animator calls onAnimationUpdate, which
 * stores a snapped angle in rotation and invalidates. draw then builds the bar shape once per
 * bounds size and stamps it twelve times. start and stop attach and detach this object as the
 * listener.
 */
package app.ui.loading;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;

import androidx.annotation.NonNull;

public class SpinnerDrawable extends BaseSpinnerDrawable implements Animatable, ValueAnimator.AnimatorUpdateListener {

    public ValueAnimator animator;
    public int lastWidth = 0;
    public int lastHeight = 0;
    public int rotation = 0;

    public Path path = new Path();

    public SpinnerDrawable() {
        // Counts from 30 to 3600 over 10 seconds, linearly because a null interpolator means
        // linear: close to ten turns, about one per second, restarting forever.
        animator = ValueAnimator.ofInt(30, 3600);
        animator.setDuration(10000);
        animator.setInterpolator(null);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.RESTART);
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        Rect bounds = getBounds();
        int width = bounds.width();
        int height = bounds.height();
        // Example: width 220 gives radius 10, with a circle at x 210, another at x 170 and a rect
        // joining them, so the bar sits at the right edge; 0 by 0 bounds match the initial zeros
        // and build nothing.
        float radius = Math.max(1, width / 22f);
        if (lastWidth != width || lastHeight != height) {
            path.reset();
            path.addCircle(width - radius, height / 2f, radius, Path.Direction.CW);
            path.addRect(width - 5 * radius, height / 2f - radius, width - radius, height / 2f + radius, Path.Direction.CW);
            path.addCircle(width - 5 * radius, height / 2f, radius, Path.Direction.CW);
            lastWidth = width;
            lastHeight = height;
        }
        canvas.save();
        canvas.rotate(rotation, width / 2f, height / 2f);
        for (int angle = 0; angle < 360; angle += 30) {
            // Alpha grows by 17 per bar: 68, 85, 102 and so on, up to 255.
            paint.setAlpha(17 * ((angle / 30) + 4));
            canvas.rotate(30, width / 2f, height / 2f);
            canvas.drawPath(path, paint);
        }
        canvas.restore();
    }

    @Override
    public boolean isRunning() {
        return animator.isRunning();
    }

    @Override
    public void onAnimationUpdate(@NonNull ValueAnimator animation) {
        int value = (Integer) animation.getAnimatedValue();
        // Snaps to a multiple of 30, so 95 becomes 90 and the bars move one whole slot at a time.
        int angle = (value / 30) * 30;
        rotation = angle;
        invalidateSelf();
    }

    @Override
    public void start() {
        if (!animator.isRunning()) {
            animator.addUpdateListener(this);
            animator.start();
        }
    }

    @Override
    public void stop() {
        if (animator.isRunning()) {
            animator.removeAllListeners();
            animator.removeAllUpdateListeners();
            animator.cancel();
        }
    }

}
