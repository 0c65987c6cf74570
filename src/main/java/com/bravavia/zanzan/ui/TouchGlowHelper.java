/*
 * Adds press feedback and a tap glow to a host ViewGroup that forwards its touch events and
 * drawing here. On down, onTouchEvent finds the deepest clickable view under the finger and
 * shrinks it slightly; moving beyond touch slop or adding a second finger cancels the press.
 * onRelease handles ACTION_UP: if the release lands on the same view, it records the glow position
 * and start time. drawGlow, called from the host's drawing, animates a ring and five particles for
 * 420 ms. onRelease relies on parentLocation recorded at down, so onTouchEvent must see the down
 * event first.
 */
package com.bravavia.zanzan.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravavia.zanzan.R;

public final class TouchGlowHelper {

    public final ViewGroup host;
    public final boolean scaleImages; // 图片本身是否缩放

    /**
     * Glow coordinates are local to the host. A glowStartTime of 0 means no glow is running.
     */
    public float glowX, glowY;
    public long glowStartTime;
    private static final int GLOW_DURATION_MS = 420;

    public View pressedView;
    /**
     * Adding parentLocation to these host-local points gives the window positions that
     * findTouchTarget compares with getGlobalVisibleRect.
     */
    public float downX, downY;
    public boolean gestureCancelled;
    public final Rect hitRect = new Rect();
    public final int[] parentLocation = new int[2];

    public final Paint glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public TouchGlowHelper(ViewGroup host) {
        this(host, true);
    }

    public TouchGlowHelper(ViewGroup host, boolean scaleImages) {
        this.host = host;
        this.scaleImages = scaleImages;
    }

    public void onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Clears any press or glow left from an earlier gesture. cancelPress also marks
                // the gesture as cancelled, which is why the flag is reset just below.
                cancelPress();
                host.getLocationInWindow(parentLocation);
                downX = event.getX();
                downY = event.getY();
                gestureCancelled = false;

                // 追踪触摸目标
                pressedView = findTouchTarget(host,
                        (int) (downX + parentLocation[0]), (int) (downY + parentLocation[1]));
                if (pressedView != null) {
                    // The click sound is switched off on the pressed view and is not switched back
                    // on here.
                    pressedView.setSoundEffectsEnabled(false);
                    if (isScalable(pressedView) && PanelHelper.areAnimationsEnabled()) {
                        pressedView.animate().scaleX(0.97f).scaleY(0.97f).setDuration(80).start();
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // 移动超过触摸阈值即取消按压
                float dx = event.getX() - downX;
                float dy = event.getY() - downY;
                int slop = ViewConfiguration.get(host.getContext()).getScaledTouchSlop();
                // For example, dx 6 and dy 8 give a distance of 10 px, which cancels the press if
                // the slop is smaller.
                if (Math.hypot(dx, dy) > slop) {
                    gestureCancelled = true;
                    resetPressedView();
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                gestureCancelled = true;
                resetPressedView();
                break;
            case MotionEvent.ACTION_CANCEL:
                cancelPress();
                break;
        }
    }

    public void onRelease(MotionEvent event, boolean allowGlow) {
        // Only ACTION_UP is handled; other actions return without touching the press state.
        if (event.getActionMasked() != MotionEvent.ACTION_UP) return;

        if (allowGlow && !gestureCancelled && pressedView != null
                && pressedView.isEnabled() && pressedView.isAttachedToWindow()
                && host.hasWindowFocus()) {

            // 释放时重新定位触摸目标，须与按下时的目标一致
            int win2x = (int) (event.getX() + parentLocation[0]);
            int win2y = (int) (event.getY() + parentLocation[1]);
            View target = findTouchTarget(host, win2x, win2y);

            // The glow starts only when the release hits the same view that was pressed at down.
            if (target == pressedView && PanelHelper.areAnimationsEnabled()) {
                glowX = event.getX();
                glowY = event.getY();
                glowStartTime = SystemClock.uptimeMillis();
                host.postInvalidateOnAnimation();
            }
        }
        // The press scale is restored and the target is cleared after every up, whether or not a
        // glow started.
        resetPressedView();
        pressedView = null;
    }

    public void drawGlow(Canvas canvas) {
        if (glowStartTime == 0) return;
        float elapsed = SystemClock.uptimeMillis() - glowStartTime;
        if (elapsed >= GLOW_DURATION_MS) {
            glowStartTime = 0;
            return;
        }
        if (!PanelHelper.areAnimationsEnabled()) {
            glowStartTime = 0;
            return;
        }

        float density = host.getResources().getDisplayMetrics().density;
        // Progress runs from 0 to 1. At 210 ms it is 0.5: alpha 80, stroke 2 dp, ring radius 20.5
        // dp, and particles 23 dp out with radius 1.5 dp.
        float progress = elapsed / GLOW_DURATION_MS;

        // 中心光晕
        glowPaint.setColor(host.getContext().getColor(R.color.zz_joy_glow));
        glowPaint.setAlpha((int) (160 * (1f - progress)));
        glowPaint.setStyle(Paint.Style.STROKE);
        glowPaint.setStrokeWidth((2.5f - progress) * density);
        canvas.drawCircle(glowX, glowY, (8f + progress * 25f) * density, glowPaint);

        // 飞散粒子
        glowPaint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < 5; i++) {
            // Steps of 0.4π (72°) spread the five particles evenly around the circle.
            double angle = i * Math.PI * 0.4;
            float dist = (9f + progress * 28f) * density;
            float px = glowX + (float) Math.cos(angle) * dist;
            float py = glowY + (float) Math.sin(angle) * dist;
            canvas.drawCircle(px, py, (2f - progress) * density, glowPaint);
        }

        // Keeps requesting frames until the duration check above ends the glow.
        host.postInvalidateOnAnimation();
    }

    /**
     * Searches depth-first through children from last to first, so the view drawn on top is
     * checked first. A hidden or disabled view excludes its whole subtree. If no child matches,
     * the view itself is returned only when it is clickable.
     */
    public final View findTouchTarget(View root, int winX, int winY) {
        if (root.getVisibility() != View.VISIBLE || !root.isEnabled()) return null;
        if (!root.getGlobalVisibleRect(hitRect) || !hitRect.contains(winX, winY)) return null;

        if (root instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) root;
            for (int i = vg.getChildCount() - 1; i >= 0; i--) {
                View found = findTouchTarget(vg.getChildAt(i), winX, winY);
                if (found != null) return found;
            }
        }
        return root.isClickable() ? root : null;
    }

    /**
     * Scales the view back to 1 over 150 ms, or at once when it is detached or animations are off.
     * It does not clear pressedView.
     */
    public final void resetPressedView() {
        if (pressedView != null && isScalable(pressedView)) {
            pressedView.animate().cancel();
            if (pressedView.isAttachedToWindow() && PanelHelper.areAnimationsEnabled()) {
                pressedView.animate().scaleX(1f).scaleY(1f).setDuration(150).start();
            } else {
                // 已分离或动画关闭：即时复位
                pressedView.setScaleX(1f);
                pressedView.setScaleY(1f);
            }
        }
    }

    // 仅对 TextView（及 scaleImages 为 true 时的 ImageView）应用缩放反馈
    public final boolean isScalable(View v) {
        return v instanceof TextView || (scaleImages && v instanceof ImageView);
    }

    /**
     * Snaps the scale back at once, drops any running glow, marks the gesture cancelled and
     * redraws so a partly drawn glow disappears.
     */
    public void cancelPress() {
        if (pressedView != null && isScalable(pressedView)) {
            pressedView.animate().cancel();
            pressedView.setScaleX(1f);
            pressedView.setScaleY(1f);
        }
        pressedView = null;
        glowStartTime = 0;
        gestureCancelled = true;
        host.invalidate();
    }
}
