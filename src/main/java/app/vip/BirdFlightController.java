/*
 * Plays a bird's entrance. After an idle delay a trail is drawn along a curved path from beyond
 * the left edge to a landing point, the bird fades in over the last stretch, a short recoil plays,
 * and then the bird, its cape and four stars loop in a floating idle. The steps chain through end
 * listeners (startFlight, startLanding, startFloating), and each checks isActive() from the
 * lifecycle base class, so stopping or hiding the owner halts the chain. The flying flag decides
 * whether a restart replays the flight or goes straight to floating. cancelAnimators clears all
 * three animator fields, removing listeners first.
 */
package app.vip;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.Path;
import android.util.Property;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import androidx.lifecycle.LifecycleOwner;

import com.bravavia.zanzan.R;
import com.bravavia.zanzan.ui.widget.ZzCapeWaveImageView;
import com.bravavia.zanzan.ui.widget.ZzFlightTrailView;

import java.util.ArrayList;
import java.util.List;

public final class BirdFlightController extends LifecycleAnimationController {

    /**
     * Wait before the flight on a first play; a replay after the flight has run is posted with no
     * delay.
     */
    public static final long IDLE_DELAY_MS = 600L;
    public static final long FLIGHT_DURATION_MS = 520L;
    public static final long TRAIL_STEP_MS = 24L;
    public static final long LANDING_DURATION_MS = 120L;
    public final View root;
    /**
     * View whose centre, plus the landing offset dimensions, marks where the flight path ends; the
     * two-argument constructor passes bird_scene itself.
     */
    public final View landingTarget;
    public final View birdScene;
    public final View birdCharacter;
    public final ImageView bodyImage;
    public final ZzCapeWaveImageView capeImage;
    public final ZzFlightTrailView flightTrail;
    /**
     * The four twinkling stars, shown at full opacity at rest and looped with staggered timing
     * while floating.
     */
    public final ImageView[] starImages;
    public ValueAnimator flightAnimator;
    public AnimatorSet landingAnimator;
    public AnimatorSet floatAnimator;
    /**
     * Delayed start posted on root; stopAnimations removes it, so a stop during the idle wait
     * prevents the flight.
     */
    public Runnable pendingRunnable;
    /**
     * Set when the flight starts; nothing in this class clears it, so later restarts go straight
     * to floating.
     */
    public boolean flying;

    public BirdFlightController(LifecycleOwner owner, View root) {
        this(owner, root, root.findViewById(R.id.bird_scene));
    }

    public BirdFlightController(LifecycleOwner owner, View root, View landingTarget) {
        super(owner, root);
        this.root = root;
        this.landingTarget = landingTarget;
        this.birdScene = root.findViewById(R.id.bird_scene);
        this.birdCharacter = root.findViewById(R.id.bird_character);
        this.bodyImage = root.findViewById(R.id.iv_bird_body);
        this.capeImage = root.findViewById(R.id.iv_bird_cape);
        this.flightTrail = root.findViewById(R.id.flight_trail);
        this.starImages = new ImageView[]{
                root.findViewById(R.id.iv_bird_star_1),
                root.findViewById(R.id.iv_bird_star_2),
                root.findViewById(R.id.iv_bird_star_3),
                root.findViewById(R.id.iv_bird_star_4)
        };
        // With animations on, the bird starts hidden and shrunk, ready for its fade-in; with them
        // off it is shown at rest, since no flight will reveal it.
        if (AnimatorUtils.isAnimationEnabled(root)) {
            resetForFlight();
        } else {
            resetViews();
        }
    }

    @Override
    public void stopAnimations() {
        // The posted start is removed first so a queued flight cannot fire after a stop.
        if (pendingRunnable != null) {
            root.removeCallbacks(pendingRunnable);
            pendingRunnable = null;
        }
        cancelAnimators();
    }

    @Override
    public void resetViews() {
        // Rest pose: the bird fully shown at normal scale with no tilt and the trail hidden, used
        // when stopped or hidden and after the flight ends.
        resetPositions();
        birdScene.setAlpha(1f);
        birdScene.setScaleX(1f);
        birdScene.setScaleY(1f);
        birdScene.setRotation(0f);
        hideFlightTrail();
    }

    @Override
    public void playAnimation() {
        // On a first play the bird is hidden before the idle delay so it is not seen at rest
        // before flying in. Once flying, the runnable is posted with zero delay and only restarts
        // the float.
        if (!flying) {
            resetForFlight();
        }
        pendingRunnable = new Runnable() {
            @Override
            public void run() {
                pendingRunnable = null;
                // The owner may have stopped or been hidden while the runnable was queued.
                if (!isActive()) {
                    return;
                }
                if (!flying) {
                    startFlight();
                } else {
                    startFloating();
                }
            }
        };
        root.postDelayed(pendingRunnable, flying ? 0L : IDLE_DELAY_MS);
    }

    public final void cancelAnimators() {
        // Listeners are removed before cancel() because cancel() dispatches onAnimationEnd, which
        // would otherwise reset the views and chain into landing or floating.
        if (flightAnimator != null) {
            flightAnimator.removeAllListeners();
            flightAnimator.removeAllUpdateListeners();
            flightAnimator.cancel();
            flightAnimator = null;
        }
        if (landingAnimator != null) {
            landingAnimator.removeAllListeners();
            landingAnimator.cancel();
            landingAnimator = null;
        }
        if (floatAnimator != null) {
            floatAnimator.removeAllListeners();
            floatAnimator.cancel();
            floatAnimator = null;
        }
    }

    /**
     * Builds a forever-restarting animator over the given keyframes with ease-in-out timing; the
     * start delay applies only before the first cycle, so staggered loops stay offset by that
     * delay.
     */
    public final ObjectAnimator createLoopAnimator(
            View target,
            Property<View, Float> property,
            long duration,
            long delay,
            float... values
    ) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(target, property, values);
        animator.setDuration(duration);
        animator.setStartDelay(delay);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.RESTART);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        return animator;
    }

    /**
     * Cancels anything running, marks the flight as started and hides the bird, then builds the
     * path in root coordinates and drives the trail from 0 to 1 over 520 ms.
     */
    public final void startFlight() {
        cancelAnimators();
        flying = true;
        resetForFlight();

        // Both screen positions are taken so the root's can be subtracted, making the end point
        // relative to root, the space the trail draws in.
        int[] rootLocation = new int[2];
        int[] targetLocation = new int[2];
        root.getLocationOnScreen(rootLocation);
        landingTarget.getLocationOnScreen(targetLocation);
        // The path starts beyond the root's left edge at three quarters of its height.
        float startX = -root.getResources().getDimension(R.dimen.login_flight_trail_start_offset);
        float startY = root.getHeight() * 0.75f;
        float endX = targetLocation[0]
                - rootLocation[0]
                + landingTarget.getWidth() * 0.5f
                + root.getResources().getDimension(R.dimen.login_flight_trail_landing_offset_x);
        float endY = targetLocation[1]
                - rootLocation[1]
                + landingTarget.getHeight() * 0.5f
                + root.getResources().getDimension(R.dimen.login_flight_trail_landing_offset_y);
        // The two cubic segments swing out past the right edge and back to the landing point; for
        // a 1000 by 2000 root the joint is at (1080, 1100) and the second segment's first control
        // point is at (1180, 800).
        float controlX1 = root.getWidth() * 1.08f;
        float controlY1 = root.getHeight() * 0.55f;
        Path path = new Path();
        path.moveTo(startX, startY);
        path.cubicTo(
                root.getWidth() * 0.58f,
                root.getHeight() * 0.76f,
                root.getWidth() * 0.98f,
                root.getHeight() * 0.70f,
                controlX1,
                controlY1
        );
        path.cubicTo(
                root.getWidth() * 1.18f,
                root.getHeight() * 0.40f,
                root.getWidth() * 0.94f,
                root.getHeight() * 0.28f,
                endX,
                endY
        );
        // The trail gets the new path and is fully reset and made visible before the animator's
        // first frame.
        flightTrail.setFlightPath(path);
        flightTrail.setProgress(0f);
        flightTrail.setTrailAlpha(1f);
        flightTrail.setLandingProgress(0f);
        flightTrail.setVisibility(View.VISIBLE);

        flightAnimator = ValueAnimator.ofFloat(0f, 1f);
        flightAnimator.setDuration(FLIGHT_DURATION_MS);
        // The accelerating interpolator makes the trail start slowly and speed up toward the
        // landing.
        flightAnimator.setInterpolator(new AccelerateInterpolator(0.75f));
        flightAnimator.addUpdateListener(animator -> {
            float progress = (float) animator.getAnimatedValue();
            flightTrail.setProgress(progress);
            // Near the end of the path the trail fades out while the bird fades in.
            if (progress >= 0.95384616f) {
                // localProgress maps the last stretch of progress onto 0 to 1. For example,
                // progress 0.977 gives about 0.50, so the bird is half opaque with scaleX about
                // 0.985, scaleY about 1.015 and a tilt of about -1 degree.
                float localProgress = (progress - 0.95384616f) / 0.046153847f;
                flightTrail.setLandingProgress(localProgress);
                flightTrail.setTrailAlpha(1f - localProgress);
                birdScene.setAlpha(localProgress);
                birdScene.setScaleX(0.97f + localProgress * 0.03f);
                birdScene.setScaleY(1.03f - localProgress * 0.03f);
                birdScene.setRotation(-2f * (1f - localProgress));
            } else {
                // Before that stretch the trail fades in over the first 0.045 of progress and
                // stays fully opaque after that; progress 0.0225 gives alpha 0.5.
                flightTrail.setLandingProgress(0f);
                flightTrail.setTrailAlpha(Math.min(1f, progress / 0.045f));
            }
        });
        flightAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Cleared so the field no longer points at a finished flight; if the owner is
                // still active, the bird snaps to its rest pose, the trail is hidden and the
                // recoil starts.
                flightAnimator = null;
                if (isActive()) {
                    resetViews();
                    startLanding();
                }
            }
        });
        flightAnimator.start();
    }

    /**
     * Plays a 120 ms squash-and-recoil on birdScene: each property starts displaced, overshoots
     * the other way and settles at rest, then floating begins if the owner is still active.
     */
    public final void startLanding() {
        if (!isActive()) {
            return;
        }
        // The old set's listeners are removed first so cancelling it does not start floating or
        // clear the field.
        if (landingAnimator != null) {
            landingAnimator.removeAllListeners();
            landingAnimator.cancel();
        }
        float recoilX = root.getResources().getDimension(R.dimen.login_bird_landing_recoil_x);
        float recoilY = root.getResources().getDimension(R.dimen.login_bird_landing_recoil_y);

        List<Animator> animators = new ArrayList<>();
        // With recoilX at 10 px the scene moves from 10 to -2.2 to 0.
        animators.add(ObjectAnimator.ofFloat(
                birdScene,
                View.TRANSLATION_X,
                recoilX,
                -recoilX * 0.22f,
                0f
        ));
        animators.add(ObjectAnimator.ofFloat(
                birdScene,
                View.TRANSLATION_Y,
                recoilY,
                -recoilY * 0.28f,
                0f
        ));
        animators.add(ObjectAnimator.ofFloat(
                birdScene,
                View.ROTATION,
                -3f,
                0.8f,
                0f
        ));
        // Scale starts narrow and tall (0.94 by 1.06), overshoots to 1.018 by 0.985, then settles
        // at 1.
        animators.add(ObjectAnimator.ofFloat(
                birdScene,
                View.SCALE_X,
                0.94f,
                1.018f,
                1f
        ));
        animators.add(ObjectAnimator.ofFloat(
                birdScene,
                View.SCALE_Y,
                1.06f,
                0.985f,
                1f
        ));

        landingAnimator = new AnimatorSet();
        landingAnimator.playTogether(animators);
        landingAnimator.setDuration(LANDING_DURATION_MS);
        // Decelerating timing puts most of the motion at the start of the 120 ms.
        landingAnimator.setInterpolator(new DecelerateInterpolator(1.6f));
        landingAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                landingAnimator = null;
                if (isActive()) {
                    startFloating();
                }
            }
        });
        landingAnimator.start();
    }

    /**
     * Pre-flight pose: positions at rest, but the scene invisible, shrunk to 0.86 and tilted -4
     * degrees; the flight's update listener overwrites these once progress reaches the landing
     * stretch.
     */
    public final void resetForFlight() {
        resetPositions();
        birdScene.setAlpha(0f);
        birdScene.setScaleX(0.86f);
        birdScene.setScaleY(0.86f);
        birdScene.setRotation(-4f);
        hideFlightTrail();
    }

    /**
     * Restores translation, rotation and scale on every animated view. Body and cape rest at
     * translation offsets taken from dimensions rather than at zero, and the cape's wave phase and
     * amount both go to 0.
     */
    public final void resetPositions() {
        birdScene.setTranslationX(0f);
        birdScene.setTranslationY(0f);
        birdCharacter.setTranslationX(0f);
        birdCharacter.setTranslationY(0f);
        birdCharacter.setRotation(0f);
        birdCharacter.setScaleX(1f);
        birdCharacter.setScaleY(1f);
        bodyImage.setTranslationX(root.getResources().getDimension(R.dimen.login_hero_body_translation_x));
        bodyImage.setTranslationY(root.getResources().getDimension(R.dimen.login_hero_body_translation_y));
        bodyImage.setRotation(0f);
        bodyImage.setScaleX(1f);
        bodyImage.setScaleY(1f);
        capeImage.setTranslationX(root.getResources().getDimension(R.dimen.login_hero_cape_translation_x));
        capeImage.setTranslationY(root.getResources().getDimension(R.dimen.login_hero_cape_translation_y));
        capeImage.setRotation(0f);
        capeImage.setScaleX(1f);
        capeImage.setScaleY(1f);
        capeImage.setWavePhase(0f);
        capeImage.setWaveAmount(0f);
        for (View star : starImages) {
            star.setAlpha(1f);
            star.setRotation(0f);
            star.setScaleX(1f);
            star.setScaleY(1f);
        }
    }

    /**
     * Clears the trail through its own reset and hides it while it keeps its layout space.
     */
    public final void hideFlightTrail() {
        flightTrail.reset();
        flightTrail.setVisibility(View.INVISIBLE);
    }

    /**
     * Starts the looping idle, all in one AnimatorSet. Every 2400 ms the scene bobs up by the
     * float distance and back, while the character bobs 35% as far, rocks slightly and scales
     * gently; meanwhile the cape waves and the stars twinkle.
     */
    public final void startFloating() {
        if (!isActive()) {
            return;
        }
        // A running float set is cancelled before rebuilding so two sets do not drive the same
        // properties.
        if (floatAnimator != null) {
            floatAnimator.cancel();
            floatAnimator = null;
        }
        // Positions are reset first; the loops then begin from first keyframes that match these
        // rest values.
        resetPositions();
        birdScene.setAlpha(1f);
        // Wave amount goes from 0 at rest to 1 while floating.
        capeImage.setWaveAmount(1f);
        float distance = root.getResources().getDimension(R.dimen.login_bird_float_distance);

        List<Animator> animators = new ArrayList<>();
        animators.add(createLoopAnimator(
                birdScene,
                View.TRANSLATION_Y,
                2400L,
                0L,
                0f,
                -distance,
                0f
        ));
        animators.add(createLoopAnimator(
                birdCharacter,
                View.TRANSLATION_Y,
                2400L,
                0L,
                0f,
                -distance * 0.35f,
                0f
        ));
        animators.add(createLoopAnimator(
                birdCharacter,
                View.ROTATION,
                2400L,
                0L,
                0f,
                0.8f,
                0f,
                -0.8f,
                0f
        ));
        animators.add(createLoopAnimator(
                birdCharacter,
                View.SCALE_X,
                2400L,
                0L,
                1f,
                1.01f,
                1f
        ));
        animators.add(createLoopAnimator(
                birdCharacter,
                View.SCALE_Y,
                2400L,
                0L,
                1f,
                1.01f,
                1f
        ));
        // Phase sweeps linearly from 0 to 2π every 1450 ms and is handed to the cape on each
        // frame.
        ValueAnimator capeWaveAnimator = ValueAnimator.ofFloat(0f, (float) (Math.PI * 2d));
        capeWaveAnimator.setDuration(1450L);
        capeWaveAnimator.setRepeatCount(ValueAnimator.INFINITE);
        capeWaveAnimator.setRepeatMode(ValueAnimator.RESTART);
        capeWaveAnimator.setInterpolator(new LinearInterpolator());
        capeWaveAnimator.addUpdateListener(animator -> {
            float phase = (float) animator.getAnimatedValue();
            capeImage.setWavePhase(phase);
        });
        animators.add(capeWaveAnimator);

        // Each star twinkles with its own delay and period.
        for (int index = 0; index < starImages.length; index++) {
            View star = starImages[index];
            // Star i starts i × 230 ms late and loops every 1150 + i × 70 ms: star 0 has no delay
            // and a 1150 ms period, star 3 a 690 ms delay and a 1360 ms period. Each star is set
            // to its first keyframe now so it does not show its rest look during the delay.
            long delay = index * 230L;
            star.setAlpha(0.42f);
            star.setScaleX(0.78f);
            star.setScaleY(0.78f);
            star.setRotation(-7f);
            animators.add(createLoopAnimator(
                    star,
                    View.ALPHA,
                    1150L + index * 70L,
                    delay,
                    0.42f,
                    1f,
                    0.42f
            ));
            animators.add(createLoopAnimator(
                    star,
                    View.SCALE_X,
                    1150L + index * 70L,
                    delay,
                    0.78f,
                    1.14f,
                    0.78f
            ));
            animators.add(createLoopAnimator(
                    star,
                    View.SCALE_Y,
                    1150L + index * 70L,
                    delay,
                    0.78f,
                    1.14f,
                    0.78f
            ));
            animators.add(createLoopAnimator(
                    star,
                    View.ROTATION,
                    1150L + index * 70L,
                    delay,
                    -7f,
                    7f,
                    -7f
            ));
        }

        floatAnimator = new AnimatorSet();
        floatAnimator.playTogether(animators);
        floatAnimator.start();
    }
}
