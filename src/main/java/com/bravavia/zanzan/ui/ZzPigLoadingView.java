/*
 * Draws a pig that hops in a looping 1.6-second cycle, with a shadow and three pulsing dots. A
 * frame callback reposts itself about every 16 ms, turns elapsed time into phase in [0, 1) and
 * invalidates, and onDraw derives hop height, squash, tilt and dot levels from that phase. Every
 * attach, visibility, focus and settings event goes through updateAnimation, which starts the loop
 * only when canAnimate holds and the system animator scale is above zero, and otherwise stops it.
 * Stopping resets phase and redraws a still pig.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.database.ContentObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.View;

import com.bravavia.zanzan.R;

/**
 * Looping hopping-pig loading animation.
 *
 * Runs only while the view is attached, shown, focused and system animations are enabled.
 */
public final class ZzPigLoadingView extends View {

    /**
     * Length of one hop cycle; phase wraps to 0 after each.
     */
    private static final long DURATION_MS = 1_600L;

    public final PigDrawer pigDrawer = new PigDrawer();

    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public final int colorGreen;
    public final int colorShadow;
    public final int colorShadowNight;

    public long startTime;
    /**
     * Fraction through the current cycle, in [0, 1).
     */
    public float phase;

    public boolean animating;
    public boolean nightMode;
    public boolean visible = true;

    /**
     * Runs on the main looper, so updateAnimation is called on the UI thread when the animator
     * scale setting changes.
     */
    public final ContentObserver settingsObserver =
            new ContentObserver(new Handler(Looper.getMainLooper())) {
                @Override public void onChange(boolean selfChange) {
                    updateAnimation();
                }
            };

    public final Runnable frameCallback = new Runnable() {
        @Override public void run() {
            if (!animating) return;
            // Ends the loop itself if the view is hidden, detached or unfocused between frames.
            if (!canAnimate()) { stopAnimation(); return; }
            // Example: 2000 ms after start, 2000 % 1600 = 400, so phase is 0.25.
            phase = (float) ((SystemClock.uptimeMillis() - startTime) % DURATION_MS) / (float) DURATION_MS;
            invalidate();
            postOnAnimationDelayed(this, 16L);
        }
    };

    public ZzPigLoadingView(Context context) { this(context, null); }

    public ZzPigLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        PigDrawer.loadRig(getResources());
        colorGreen = context.getColor(R.color.zz_poster_green);
        colorShadow = context.getColor(R.color.zz_loading_shadow);
        colorShadowNight = context.getColor(R.color.zz_loading_shadow_night);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    public boolean isAnimating() { return animating; }

    /**
     * A scale of 0 means system animations are off; if the setting can't be read, animation is
     * allowed.
     */
    public final boolean isAnimatorScaleEnabled() {
        try {
            return Settings.Global.getFloat(getContext().getContentResolver(),
                    Settings.Global.ANIMATOR_DURATION_SCALE, 1f) > 0f;
        } catch (RuntimeException ignored) {
            return true;
        }
    }

    public final void stopAnimation() {
        animating = false;
        // Drops any queued frame so the loop can't restart itself.
        removeCallbacks(frameCallback);
        // Phase 0 with animating false makes onDraw draw the still pose.
        phase = 0f;
        invalidate();
    }

    public final void updateAnimation() {
        if (!canAnimate() || !isAnimatorScaleEnabled()) {
            nightMode = ThemeHelper.isDarkNow(getContext());
            stopAnimation();
            return;
        }
        // Already running: keeps startTime so repeated events don't restart the hop.
        if (animating) return;
        // Night mode is read when animation starts or stops and is not updated mid-run.
        nightMode = ThemeHelper.isDarkNow(getContext());
        startTime = SystemClock.uptimeMillis();
        animating = true;
        postOnAnimation(frameCallback);
        invalidate();
    }

    public final boolean canAnimate() {
        return isAttachedToWindow() && isShown() && visible
                && getWindowVisibility() == VISIBLE && hasWindowFocus();
    }

    @Override public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registered on attach and removed on detach, so setting changes are only watched while
        // attached.
        getContext().getContentResolver().registerContentObserver(
                Settings.Global.getUriFor(Settings.Global.ANIMATOR_DURATION_SCALE), false, settingsObserver);
        updateAnimation();
    }

    @Override public void onDetachedFromWindow() {
        // Stops the loop before unregistering so no frame is still queued once the view is
        // detached.
        stopAnimation();
        getContext().getContentResolver().unregisterContentObserver(settingsObserver);
        super.onDetachedFromWindow();
    }

    @Override public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Draws into a centred square whose side is the smaller dimension.
        float width = Math.min(getWidth(), getHeight());
        if (width <= 0f) return;

        // Hop animation
        final boolean animated = isAnimating();
        final int save = canvas.save();
        // Scales pig coordinates so 200 units span 73% of the square.
        float bodyScale = width * 0.73f / 200f;
        canvas.translate((getWidth() - width) / 2f, (getHeight() - width) / 2f);

        // Hop arc height
        float hopHeight = animated ? (float) (0.5 - 0.5 * Math.cos(phase * Math.PI * 2.0)) : 0f;

        // Shadow (narrows on airborne frame)
        paint.setColor(nightMode ? colorShadowNight : colorShadow);
        // Hop height runs from 0 at phase 0 to 1 at phase 0.5, so the shadow half-width narrows
        // from 0.19 to 0.155 of the square.
        float shadowHalf = width * (0.19f - hopHeight * 0.035f);
        float shadowY = width * 0.835f;
        canvas.drawOval(width * 0.5f - shadowHalf, shadowY - width * 0.015f,
                width * 0.5f + shadowHalf, shadowY + width * 0.015f, paint);

        // Pig
        int pigSave = canvas.save();
        // The body rises by up to 7.5% of the square at the top of the hop.
        float bodyY = width * (0.82f - hopHeight * 0.075f);
        canvas.translate(width * 0.5f, bodyY);
        // Slight stretch/squash per hop
        float stretch = animated ? (float) Math.cos(phase * Math.PI * 2.0) * 0.035f : 0f;
        // At phase 0 stretch is +0.035 (wider, shorter); at phase 0.5 it is -0.035 (narrower,
        // taller).
        canvas.scale((1f + stretch) * bodyScale, (1f - stretch) * bodyScale);
        // Rotate slightly: positive = tilt right, negative = tilt left
        float rotAngle = animated ? (float) Math.sin(phase * Math.PI * 2.0) * 3f : 0f;
        // Tilts by up to 3 degrees, peaking at phase 0.25, about a point 80 units above the body
        // origin.
        canvas.rotate(rotAngle, 0f, -80f);
        if (animated) {
            pigDrawer.drawWithMotion(canvas, 2, phase, nightMode, true);
        } else {
            pigDrawer.drawWithMood(canvas, -1, 0f, false, nightMode, false);
        }
        canvas.restoreToCount(pigSave);

        // Loading dots
        paint.setColor(colorGreen);
        for (int i = 0; i < 3; i++) {
            // Each dot lags the previous by 0.18 of a cycle and negative sine clamps to 0; a still
            // view uses 0.35.
            float level = animated ? (float) Math.max(0.0, Math.sin((phase - i * 0.18) * Math.PI * 2.0)) : 0.35f;
            // Alpha runs 85 to 255; the still level 0.35 gives 144.
            paint.setAlpha((int) (85f + level * 170f));
            canvas.drawCircle(width * (0.36f + i * 0.14f),
                    width * (0.95f - level * 0.035f),
                    width * (0.025f + level * 0.008f), paint);
        }

        canvas.restoreToCount(save);
    }

    @Override public void onVisibilityAggregated(boolean isVisible) {
        super.onVisibilityAggregated(isVisible);
        // Records aggregated visibility for canAnimate before re-evaluating.
        visible = isVisible; updateAnimation();
    }
    @Override public void onVisibilityChanged(View c, int v) { super.onVisibilityChanged(c, v); updateAnimation(); }
    @Override public void onWindowFocusChanged(boolean hasFocus) { super.onWindowFocusChanged(hasFocus); updateAnimation(); }
    @Override public void onWindowVisibilityChanged(int v) { super.onWindowVisibilityChanged(v); updateAnimation(); }
}
