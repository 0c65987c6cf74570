/*
 * Loops an idle breathing animation for the non-member mascot while three Z marks fade in and out
 * in a staggered order. A single repeating two-second animator drives everything from its
 * fraction, and trapezoid() turns that fraction into each mark's alpha. stopAnimations() detaches
 * the update listener before cancelling so no further frame is written, and resetViews() restores
 * full scale and full alpha.
 */
package app.vip;

import android.animation.ValueAnimator;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import androidx.lifecycle.LifecycleOwner;

import com.bravavia.zanzan.R;

public final class VipNonMemberAnimator extends LifecycleAnimationController {

    public final ImageView mascot;

    public final ImageView zLarge;

    public final ImageView zMedium;

    public final ImageView zSmall;

    public ValueAnimator floatAnimator;

    public VipNonMemberAnimator(LifecycleOwner lifecycleOwner, View animationRoot) {
        super(lifecycleOwner, animationRoot);
        mascot = animationRoot.findViewById(R.id.vip_non_member_mascot);
        zLarge = animationRoot.findViewById(R.id.vip_non_member_z_large);
        zMedium = animationRoot.findViewById(R.id.vip_non_member_z_medium);
        zSmall = animationRoot.findViewById(R.id.vip_non_member_z_small);
        resetViews();
    }

    @Override
    public void playAnimation() {
        resetViews();
        if (mascot.getVisibility() != View.VISIBLE) {
            return;
        }

        // Peak downward shift of 3 dp in pixels; at density 2.0 the mascot sinks 6 px at the
        // midpoint.
        float liftOffset = mascot.getResources().getDisplayMetrics().density * 3f;
        floatAnimator = ValueAnimator.ofFloat(0f, 1f);
        floatAnimator.setDuration(2000L);
        floatAnimator.setInterpolator(new LinearInterpolator());
        floatAnimator.setRepeatCount(ValueAnimator.INFINITE);
        floatAnimator.addUpdateListener(
                animation -> {
                    float progress = animation.getAnimatedFraction();
                    float phase = (float) Math.cos(progress * Math.PI * 2f);
                    // The wave runs 0 at the cycle edges to 1 at the midpoint, where the mascot is
                    // 3% wider, 2% shorter and fully shifted down.
                    float wave = 0.5f - phase * 0.5f;
                    mascot.setScaleX(1f + wave * 0.03f);
                    mascot.setScaleY(1f - wave * 0.02f);
                    mascot.setTranslationY(wave * liftOffset);

                    // The windows are nested: the small Z is visible longest, from 0.14 to 0.86,
                    // and the large one only from 0.42 to 0.58, so the marks appear small to large
                    // and vanish in reverse.
                    zSmall.setAlpha(trapezoid(progress, 0f, 0.14f, 0.86f, 1f));
                    zMedium.setAlpha(trapezoid(progress, 0.14f, 0.28f, 0.72f, 0.86f));
                    zLarge.setAlpha(trapezoid(progress, 0.28f, 0.42f, 0.58f, 0.72f));
                });
        // resetViews() leaves the marks at full alpha, so they are zeroed here to avoid a visible
        // flash before the first frame.
        zSmall.setAlpha(0f);
        zMedium.setAlpha(0f);
        zLarge.setAlpha(0f);
        floatAnimator.start();
    }

    @Override
    public void stopAnimations() {
        if (floatAnimator == null) {
            return;
        }
        floatAnimator.removeAllUpdateListeners();
        floatAnimator.cancel();
        floatAnimator = null;
    }

    @Override
    public void resetViews() {
        mascot.setScaleX(1f);
        mascot.setScaleY(1f);
        mascot.setTranslationY(0f);
        zLarge.setAlpha(1f);
        zMedium.setAlpha(1f);
        zSmall.setAlpha(1f);
    }

    // Ramps from 0 to 1, holds, then ramps back to 0 between the given progress points.
    public static float trapezoid(
            float progress,
            float fadeInStart,
            float fadeInEnd,
            float fadeOutStart,
            float fadeOutEnd) {
        if (progress < fadeInStart) {
            return 0f;
        }
        if (progress < fadeInEnd) {
            // Only reached when progress lies between distinct bounds, so the divisor is never
            // zero; trapezoid(0.21, 0.14, 0.28, 0.72, 0.86) returns 0.5.
            return (progress - fadeInStart) / (fadeInEnd - fadeInStart);
        }
        if (progress < fadeOutStart) {
            return 1f;
        }
        if (progress < fadeOutEnd) {
            return 1f - ((progress - fadeOutStart) / (fadeOutEnd - fadeOutStart));
        }
        // Progress at or past fadeOutEnd returns 0, so a fraction of exactly 1 hides the small Z.
        return 0f;
    }

}
