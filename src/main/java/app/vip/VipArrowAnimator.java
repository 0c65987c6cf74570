/*
 * Loops two arrow images in a 1500 ms pulse after a 500 ms initial delay. One linear animator,
 * whose value equals the milliseconds elapsed in the cycle, drives both alphas through fixed
 * phases. Stopping cancels it along with any view property animations, and resetViews hides both
 * arrows.
 */
package app.vip;

import android.animation.ValueAnimator;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import androidx.lifecycle.LifecycleOwner;

import com.bravavia.zanzan.R;

public final class VipArrowAnimator extends LifecycleAnimationController {

    public static final long START_DELAY_MS = 500L;
    public static final long CYCLE_MS = 1500L;
    /**
     * Length of each fade in ms; with 200 ms holds, the phases begin at 0, 300, 500, 800, 1000 and
     * 1300 ms, leaving 200 ms dark at the end of the cycle.
     */
    public static final float FADE_MS = 300f;
    public final ImageView topArrow;
    public final ImageView middleArrow;
    public ValueAnimator arrowAnimator;

    public VipArrowAnimator(LifecycleOwner owner, View root) {
        super(owner, root);
        topArrow = root.findViewById(R.id.vip_arrow_top);
        middleArrow = root.findViewById(R.id.vip_arrow_middle);
        resetViews();
    }

    @Override
    public void stopAnimations() {
        if (arrowAnimator != null) {
            arrowAnimator.removeAllUpdateListeners();
            arrowAnimator.cancel();
            arrowAnimator = null;
        }
        topArrow.animate().cancel();
        middleArrow.animate().cancel();
    }

    @Override
    public void resetViews() {
        topArrow.setAlpha(0f);
        middleArrow.setAlpha(0f);
    }

    @Override
    public void playAnimation() {
        resetViews();
        // Animating from 0 to CYCLE_MS over CYCLE_MS ms with linear timing makes the value equal
        // the elapsed ms; the start delay applies only before the first cycle.
        arrowAnimator = ValueAnimator.ofFloat(0f, CYCLE_MS);
        arrowAnimator.setStartDelay(START_DELAY_MS);
        arrowAnimator.setDuration(CYCLE_MS);
        arrowAnimator.setRepeatCount(ValueAnimator.INFINITE);
        arrowAnimator.setRepeatMode(ValueAnimator.RESTART);
        arrowAnimator.setInterpolator(new LinearInterpolator());
        // Middle arrow fades in, then the top one, then both fade out together.
        arrowAnimator.addUpdateListener(animation -> {
            // At 650 ms the middle arrow is full and the top is at (650 - 500) / 300 = 0.5; at
            // 1150 ms both are at 1 - 150 / 300 = 0.5.
            float time = (float) animation.getAnimatedValue();
            if (time < FADE_MS) {
                middleArrow.setAlpha(time / FADE_MS);
                topArrow.setAlpha(0f);
            } else if (time < FADE_MS + 200f) {
                middleArrow.setAlpha(1f);
                topArrow.setAlpha(0f);
            } else if (time < FADE_MS * 2 + 200f) {
                middleArrow.setAlpha(1f);
                topArrow.setAlpha((time - (FADE_MS + 200f)) / FADE_MS);
            } else if (time < FADE_MS * 2 + 400f) {
                middleArrow.setAlpha(1f);
                topArrow.setAlpha(1f);
            } else if (time < FADE_MS * 3 + 400f) {
                float fade = 1f - (time - (FADE_MS * 2 + 400f)) / FADE_MS;
                middleArrow.setAlpha(fade);
                topArrow.setAlpha(fade);
            } else {
                middleArrow.setAlpha(0f);
                topArrow.setAlpha(0f);
            }
        });
        arrowAnimator.start();
    }
}
