/*
 * Drives the VIP member mascot, crown and shadow through three mutually exclusive phases: a
 * one-shot entrance, an optional tap-style pulse, and an endless gentle float. The entrance and
 * the pulse each hand off to the float from their end listener, but only while isActive() holds.
 * Every phase first resets the views to a shared rest pose and recomputes pivots, so whichever
 * phase runs starts from the same geometry. The three animator fields are the shared state; the
 * cancel methods clear listeners before cancelling, so a stopped phase never starts the float by
 * accident.
 */
package app.vip;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;

import androidx.lifecycle.LifecycleOwner;

import com.bravavia.zanzan.R;

public final class VipMemberAnimator extends LifecycleAnimationController {

    /**
     * Crown pivot as a fraction of the crown's width and height; with a 100 px wide crown the
     * pivot sits at x = 53 px.
     */
    public static final float CROWN_PIVOT_X_RATIO = 0.53f;

    public static final float CROWN_PIVOT_Y_RATIO = 0.51f;

    /**
     * Resting tilt of the crown in degrees; no animator rotates the crown, so this tilt holds
     * through every phase.
     */
    public static final float CROWN_START_ROTATION = -3.91f;

    public final ImageView mascot;

    public final ImageView crown;

    public final ImageView shadow;

    /**
     * Non-null only while the entrance runs; the end listener and cancelEntrance() set it back to
     * null.
     */
    public AnimatorSet entranceSet;

    public AnimatorSet pulseSet;

    public ValueAnimator floatAnimator;

    public VipMemberAnimator(LifecycleOwner lifecycleOwner, View animationRoot) {
        super(lifecycleOwner, animationRoot);
        mascot = animationRoot.findViewById(R.id.vip_member_mascot);
        crown = animationRoot.findViewById(R.id.vip_member_crown);
        shadow = animationRoot.findViewById(R.id.vip_mascot_shadow);
        resetViews();
    }

    @Override
    public void playAnimation() {
        // Returning early on a hidden mascot still leaves all three views in the rest pose.
        resetViews();
        if (mascot.getVisibility() != View.VISIBLE) {
            return;
        }

        // Pivots must be set before the scale and rotation start values below so they transform
        // around the intended points.
        updatePivots();
        float offset = dpToPx(18f);
        // Start values are applied before start() so no frame shows the rest pose; the crown in
        // particular stays hidden during its 150 ms delay.
        mascot.setAlpha(0f);
        mascot.setScaleX(0.82f);
        mascot.setScaleY(0.82f);
        mascot.setTranslationY(offset);
        mascot.setRotation(4f);

        crown.setAlpha(0f);
        crown.setScaleX(0.62f);
        crown.setScaleY(0.62f);
        crown.setTranslationY(offset);
        crown.setRotation(CROWN_START_ROTATION);

        shadow.setAlpha(0.28f);
        shadow.setScaleX(0.55f);
        shadow.setScaleY(0.72f);

        AnimatorSet mascotEntrance = new AnimatorSet();
        mascotEntrance.playTogether(
                ObjectAnimator.ofFloat(mascot, View.ALPHA, 0f, 1f),
                ObjectAnimator.ofFloat(mascot, View.SCALE_X, 0.82f, 1.04f, 1f),
                ObjectAnimator.ofFloat(mascot, View.SCALE_Y, 0.82f, 1.04f, 1f),
                ObjectAnimator.ofFloat(mascot, View.TRANSLATION_Y, offset, 0f),
                ObjectAnimator.ofFloat(mascot, View.ROTATION, 4f, -1.5f, 0f));
        mascotEntrance.setDuration(720L);
        mascotEntrance.setInterpolator(new OvershootInterpolator(1.15f));

        AnimatorSet crownEntrance = new AnimatorSet();
        crownEntrance.playTogether(
                ObjectAnimator.ofFloat(crown, View.ALPHA, 0f, 1f),
                ObjectAnimator.ofFloat(crown, View.SCALE_X, 0.62f, 1.12f, 1f),
                ObjectAnimator.ofFloat(crown, View.SCALE_Y, 0.62f, 1.12f, 1f),
                ObjectAnimator.ofFloat(crown, View.TRANSLATION_Y, offset, 0f));
        // With the delay the crown finishes at 800 ms, after the 720 ms mascot and shadow, so the
        // combined entrance set ends at 800 ms.
        crownEntrance.setStartDelay(150L);
        crownEntrance.setDuration(650L);
        crownEntrance.setInterpolator(new OvershootInterpolator(1.35f));

        AnimatorSet shadowEntrance = new AnimatorSet();
        shadowEntrance.playTogether(
                ObjectAnimator.ofFloat(shadow, View.ALPHA, 0.28f, 0.72f),
                ObjectAnimator.ofFloat(shadow, View.SCALE_X, 0.55f, 1f),
                ObjectAnimator.ofFloat(shadow, View.SCALE_Y, 0.72f, 1f));
        shadowEntrance.setDuration(720L);
        shadowEntrance.setInterpolator(new DecelerateInterpolator(1.6f));

        entranceSet = new AnimatorSet();
        entranceSet.playTogether(mascotEntrance, crownEntrance, shadowEntrance);
        entranceSet.addListener(
                new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Cleared before floating starts so the finished set is not cancelled
                        // again later.
                        entranceSet = null;
                        if (isActive()) {
                            startFloating();
                        }
                    }
                });
        entranceSet.start();
    }

    public void playPulse() {
        // A hidden mascot or an inactive controller ignores the pulse entirely.
        if (!isActive() || mascot.getVisibility() != View.VISIBLE) {
            return;
        }
        // When animations are disabled the views are only snapped to the rest pose, and no float
        // follows.
        if (!AnimatorUtils.isAnimationEnabled(mascot)) {
            resetViews();
            return;
        }

        // All three phases are cancelled so the pulse never competes with the entrance or float
        // for the same properties.
        cancelEntrance();
        cancelFloating();
        cancelPulse();
        resetViews();
        updatePivots();

        float lift = dpToPx(4f);
        float dip = dpToPx(-7f);
        pulseSet = new AnimatorSet();
        // Four evenly spaced keyframes over 560 ms land roughly every 187 ms: squash, stretch,
        // then rest; the mascot dips down by 4 dp then rises 7 dp above rest.
        pulseSet.playTogether(
                ObjectAnimator.ofFloat(mascot, View.SCALE_X, 1f, 0.92f, 1.08f, 1f),
                ObjectAnimator.ofFloat(mascot, View.SCALE_Y, 1f, 1.08f, 0.94f, 1f),
                ObjectAnimator.ofFloat(mascot, View.TRANSLATION_Y, 0f, lift, dip, 0f),
                ObjectAnimator.ofFloat(mascot, View.ROTATION, 0f, -2f, 3f, 0f),
                ObjectAnimator.ofFloat(crown, View.SCALE_X, 1f, 0.82f, 1.20f, 1f),
                ObjectAnimator.ofFloat(crown, View.SCALE_Y, 1f, 0.82f, 1.20f, 1f),
                ObjectAnimator.ofFloat(crown, View.ALPHA, 1f, 0.72f, 1f, 1f),
                ObjectAnimator.ofFloat(shadow, View.SCALE_X, 1f, 0.82f, 1.12f, 1f),
                ObjectAnimator.ofFloat(shadow, View.ALPHA, 0.72f, 0.90f, 0.48f, 0.72f));
        pulseSet.setDuration(560L);
        pulseSet.setInterpolator(new DecelerateInterpolator(1.15f));
        pulseSet.addListener(
                new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Once the pulse ends the float resumes, matching the entrance hand-off.
                        pulseSet = null;
                        if (isActive()) {
                            startFloating();
                        }
                    }
                });
        pulseSet.start();
    }

    @Override
    public void stopAnimations() {
        cancelEntrance();
        cancelFloating();
        cancelPulse();
    }

    @Override
    public void resetViews() {
        resetView(mascot, 0f);
        resetView(crown, CROWN_START_ROTATION);
        resetView(shadow, 0f);
        shadow.setAlpha(0.72f);
    }

    public static void resetView(View view, float rotation) {
        view.setAlpha(1f);
        view.setScaleX(1f);
        view.setScaleY(1f);
        view.setTranslationX(0f);
        view.setTranslationY(0f);
        view.setRotation(rotation);
    }

    private void startFloating() {
        // Cancelling first guarantees only one float animator ever updates the views.
        cancelFloating();
        resetViews();
        updatePivots();

        float crownOffset = dpToPx(2.2f);
        floatAnimator = ValueAnimator.ofFloat(0f, 1f);
        floatAnimator.setDuration(3000L);
        floatAnimator.setRepeatCount(ValueAnimator.INFINITE);
        floatAnimator.setRepeatMode(ValueAnimator.RESTART);
        floatAnimator.setInterpolator(new LinearInterpolator());
        floatAnimator.addUpdateListener(
                animation -> {
                    float progress = (float) animation.getAnimatedValue();
                    // Smooth 0..1..0 wave over one animation cycle
                    float phase = 1f - (float) Math.cos(progress * (float) (Math.PI * 2f));
                    // At progress 0 the phase is 0 and the wave 0; at 0.5 cos gives -1, the phase
                    // 2 and the wave 1, so at the peak the mascot is 2.6% taller, the crown 2.2 dp
                    // higher and the shadow alpha 0.67.
                    float wave = 0.5f * phase;
                    // Translation and rotation are forced back to rest on every frame, overriding
                    // any value left by an interrupted phase.
                    mascot.setTranslationX(0f);
                    mascot.setTranslationY(0f);
                    mascot.setScaleX(1f + wave * 0.010f);
                    mascot.setScaleY(1f + wave * 0.026f);
                    mascot.setRotation(0f);

                    crown.setTranslationX(0f);
                    crown.setTranslationY(-crownOffset * wave);
                    crown.setScaleX(1f + wave * 0.012f);
                    crown.setScaleY(1f + wave * 0.012f);
                    crown.setAlpha(1f);

                    shadow.setScaleX(1f + wave * 0.030f);
                    shadow.setScaleY(1f + wave * 0.015f);
                    shadow.setAlpha(0.72f - wave * 0.05f);
                });
        floatAnimator.start();
    }

    public final void cancelEntrance() {
        if (entranceSet == null) {
            return;
        }
        // Listeners are removed before cancel() because cancelling fires onAnimationEnd, which
        // would otherwise start the float.
        entranceSet.removeAllListeners();
        entranceSet.cancel();
        entranceSet = null;
    }

    public final void cancelFloating() {
        if (floatAnimator == null) {
            return;
        }
        // Update listeners are removed so a cancelled float cannot write one more frame to the
        // views.
        floatAnimator.removeAllUpdateListeners();
        floatAnimator.cancel();
        floatAnimator = null;
    }

    public final void cancelPulse() {
        if (pulseSet == null) {
            return;
        }
        pulseSet.removeAllListeners();
        pulseSet.cancel();
        pulseSet = null;
    }

    public final void updatePivots() {
        float mascotWidth = sizeOrDimension(mascot, R.dimen.vip_center_member_mascot_width, true);
        float mascotHeight = sizeOrDimension(mascot, R.dimen.vip_center_member_mascot_height, false);
        float crownWidth = sizeOrDimension(crown, R.dimen.vip_center_crown_width, true);
        float crownHeight = sizeOrDimension(crown, R.dimen.vip_center_crown_height, false);
        float shadowWidth = sizeOrDimension(shadow, R.dimen.vip_center_shadow_width, true);
        float shadowHeight = sizeOrDimension(shadow, R.dimen.vip_center_shadow_height, false);
        mascot.setPivotX(mascotWidth * 0.5f);
        // A pivot at 96% of the height keeps the mascot's base near fixed while it scales; with a
        // 200 px tall mascot the pivot is at 192 px.
        mascot.setPivotY(mascotHeight * 0.96f);
        crown.setPivotX(crownWidth * CROWN_PIVOT_X_RATIO);
        crown.setPivotY(crownHeight * CROWN_PIVOT_Y_RATIO);
        shadow.setPivotX(shadowWidth * 0.5f);
        shadow.setPivotY(shadowHeight * 0.5f);
    }

    // Falls back to the dimension resource until the view has been laid out.
    public static float sizeOrDimension(View view, int dimenRes, boolean width) {
        // A size of 0 before layout falls back to the resource value, which getDimension already
        // returns in pixels.
        int measuredSize = width ? view.getWidth() : view.getHeight();
        return measuredSize > 0 ? measuredSize : view.getResources().getDimension(dimenRes);
    }

    /**
     * Converts using the display density; at density 2.0, 18 dp becomes 36 px.
     */
    public final float dpToPx(float dp) {
        return dp * mascot.getResources().getDisplayMetrics().density;
    }
}
