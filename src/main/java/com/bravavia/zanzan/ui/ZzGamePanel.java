/*
 * Lays out and decorates a game screen: measuring sizes padding and action buttons from the window
 * or the nearest scrolling ancestor, and on short heights moves the label block, progress bar and
 * dock into the scroll content. Touches pass through dispatchTouchEvent, which finds the pressed
 * view with findTouchTarget, scales it, keeps its parent from intercepting and, on a clean
 * release, starts a burst that dispatchDraw paints; child handlers can call finishTouch to claim
 * the burst and pick the sound instead. setRoundState feeds level changes that post
 * levelUpRunnable, which starts the confetti and the progress animation. Once initSession has
 * created a GamePanelLayout, measuring and layout go to it. Losing focus or detaching cancels the
 * gesture, stops the running animations and marks the current level as already shown.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.ViewParent;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bravavia.zanzan.R;

import org.json.JSONObject;

/** Custom view that hosts the game stage, progress bar, sound button and touch feedback overlays. */
public final class ZzGamePanel extends LinearLayout {
    /**
     * Colors cycled by spark index in the level-up confetti, so with 18 sparks each of the three
     * colors is used six times.
     */
    public static final int[] glowColorIds = new int[] { R.color.zz_joy_glow, R.color.zz_joy_success, R.color.zz_joy_light };
    /**
     * Buttons sized to their text in onMeasure, kept at least the action dimension wide and
     * otherwise capped at a third of the content width.
     */
    public static final int[] actionButtonIds = new int[] { R.id.workshop_undo, R.id.workshop_reset };
    /**
     * Buttons whose weight onMeasure clears and whose width it caps by the space left after the
     * two action buttons and two gaps.
     */
    public static final int[] weightedButtonIds = new int[] { R.id.workshop_check, R.id.xp_exit };

    /**
     * Shared by both overlays in dispatchDraw; its alpha and style are restored at the end of each
     * draw because the burst leaves it in stroke mode.
     */
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Scratch rectangle for findTouchTarget; each level reads its own result before recursing into
     * children, which then overwrite it.
     */
    public final Rect hitRect = new Rect();
    public final Rect stageRect = new Rect();
    public final Rect windowRect = new Rect();
    public final Rect scrollRect = new Rect();
    /**
     * Window position of the panel, refreshed on each ACTION_DOWN and reused to convert the
     * release point in ACTION_UP; the confetti origin also writes it.
     */
    public final int[] location = new int[2];

    public final ViewCoachHint stageController = new ViewCoachHint(this, () -> findViewById(R.id.workshop_stage));
    public final DoubleTapTracker gestureHandler = new DoubleTapTracker(this);

    /** Style passed to the background drawable and the progress bar tiles. */
    public int backgroundStyle = 1;
    /** Highest level that already animated. */
    public int lastLevel;
    /** Whether the first level value has landed. */
    public boolean initialized;
    /** Suppresses level-up effects and disables the practice button. */
    public boolean locked;
    /** Selects the alternate level-up sound. */
    public boolean largeHaptic;
    /**
     * Non-null once initSession runs; from then on onMeasure and onLayout hand sizing and
     * placement to it and skip the panel's own logic.
     */
    public GamePanelLayout session;
    public float downX;
    public float downY;
    /**
     * Set by finishTouch while a child handles a touch or a drop; when true it stops the generic
     * tap burst on release and, for drops, triggers the burst at the drop point.
     */
    public boolean burstRequested;
    public boolean multiTouch;
    /**
     * Set when window focus is lost; every event is swallowed until the next ACTION_DOWN clears
     * it.
     */
    public boolean touchBlocked;
    public boolean moved;
    /**
     * View found under ACTION_DOWN; cleared on release, cancel and resetState.
     */
    public View pressedView;

    public int currentLevel;

    public ImageButton soundButton;

    public float burstX;
    public float burstY;
    /**
     * Uptime at which the current burst started; 0 means no burst is running.
     */
    public long burstStartTime;
    /**
     * Uptime at which the confetti started; 0 means none, which is also what the level-up writes
     * when animations are off.
     */
    public long sparkStartTime;

    /** Direction: -1 up, 1 down. */
    public int scrollDirection;
    /**
     * Keeps autoScrollRunnable from being posted twice while a drag hovers in an edge band.
     */
    public boolean autoScrolling;

    /**
     * Parent asked not to intercept during the current gesture, held so releaseParentIntercept can
     * undo the request.
     */
    public ViewParent interceptParent;

    /** Posted on the main thread when level increases. */
    public final Runnable levelUpRunnable = () -> {
        // Checked when the post runs, not when it was scheduled, because focus, visibility or
        // locking can change in between; a skipped run leaves lastLevel behind so a later
        // scheduleHapticTick can try again.
        if (!isAttachedToWindow() || !hasWindowFocus() || !isShown() || locked) return;
        if (currentLevel <= lastLevel) return;
        // Recorded before any effect starts, so a second queued run for the same level returns at
        // the check above.
        lastLevel = currentLevel;
        sparkStartTime = PanelHelper.areAnimationsEnabled() ? SystemClock.uptimeMillis() : 0;
        ZzGameProgress progressBar = findViewById(R.id.xp_progress);
        if (progressBar != null) {
            progressBar.startAnimation();
        }
        AttachTracker.play(getContext(), largeHaptic ? 3 : 2);
        performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
        invalidate();
    };

    /** Auto scroll while dragging near the top or bottom edge. */
    public final Runnable autoScrollRunnable = new Runnable() {
        @Override
        public void run() {
            if (!autoScrolling || scrollDirection == 0 || !isAttachedToWindow() || !hasWindowFocus()) return;
            ScrollView scrollView = findViewById(R.id.xp_scroll);
            if (scrollView == null) return;
            int before = scrollView.getScrollY();
            float density = getResources().getDisplayMetrics().density;
            // Scrolls 10 dp per step in the stored direction; at density 2.0 that is 20 pixels up
            // or down.
            scrollView.scrollBy(0, Math.round(density * 10) * scrollDirection);
            // Reposts every 32 ms while the scroll position still changes; at the top or bottom
            // the position stays put and the loop ends, and the next drag location event in an
            // edge band starts it again.
            if (scrollView.getScrollY() != before) {
                postDelayed(this, 32);
            } else {
                autoScrolling = false;
            }
        }
    };

    public ZzGamePanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The background is built with the default style 1; setBackgroundStyle replaces it later.
        setBackground(new ZzGamePanels.BackgroundDrawable(context, backgroundStyle));
        // Clipping to the outline trims children and overlays to the rounded corners from the
        // provider below, which reads the current size each time the outline is rebuilt.
        setClipToOutline(true);
        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), getResources().getDimension(R.dimen.zz_studio_panel_corner));
            }
        });
    }

    /** Moves the view into the layout at the given index unless it is already there. */
    public static void moveViewTo(View view, LinearLayout layout, int index) {
        if (view.getParent() == layout) return;
        // The old layout params are carried over so size and weight survive the move; a view
        // already in the layout is left where it is, whatever index is passed.
        ViewGroup.LayoutParams params = view.getLayoutParams();
        ((ViewGroup) view.getParent()).removeView(view);
        layout.addView(view, index, params);
    }

    @Override
    public boolean dispatchDragEvent(DragEvent event) {
        int state = event.getAction();
        // Every drag state goes to the stage controller first, before the panel handles auto
        // scroll or drops.
        stageController.onStateChanged(state);
        // Any end of the drag over this panel stops auto scrolling.
        if (state == DragEvent.ACTION_DROP || state == DragEvent.ACTION_DRAG_ENDED || state == DragEvent.ACTION_DRAG_EXITED) {
            resetDragState();
        }
        // Auto-scroll while a drag from this panel is near the top or bottom edge of the scroll view.
        if (state == DragEvent.ACTION_DRAG_LOCATION && event.getLocalState() instanceof DragController.DragPayload) {
            DragController.DragPayload payload = (DragController.DragPayload) event.getLocalState();
            ScrollView scrollView = findViewById(R.id.xp_scroll);
            // Drags in this mode never auto scroll, even near an edge.
            if ("story-slot".equals(payload.mode)) {
                resetDragState();
            } else if (scrollView != null && payload.view.findViewById(R.id.xp_panel) == this) {
                Rect bounds = scrollRect;
                scrollView.getDrawingRect(bounds);
                // The scroll view's visible rectangle is converted into panel coordinates so it
                // can be compared with the event position.
                offsetDescendantRectToMyCoords(scrollView, bounds);
                float edge = 36 * getResources().getDisplayMetrics().density;
                // Outside the scroll view the direction is 0; inside, the top or bottom band of 36
                // dp picks -1 or 1. With density 2 and a top bound of 100, a y of 150 is below 172
                // and scrolls up.
                int direction = event.getX() < bounds.left || event.getX() > bounds.right
                        || event.getY() < bounds.top || event.getY() > bounds.bottom ? 0
                        : event.getY() < bounds.top + edge ? -1 : event.getY() > bounds.bottom - edge ? 1 : 0;
                if (direction != 0) {
                    scrollDirection = direction;
                    if (!autoScrolling) {
                        autoScrolling = true;
                        post(autoScrollRunnable);
                    }
                } else {
                    resetDragState();
                }
            }
        }
        if (state != DragEvent.ACTION_DROP) {
            return super.dispatchDragEvent(event);
        }
        // Let the children handle the drop first, then show the burst if one was requested.
        burstRequested = false;
        boolean result = super.dispatchDragEvent(event);
        if (result && burstRequested) startBurstAt(event.getX(), event.getY());
        return result;
    }

    /** Draws the stage overlay, the tap burst and the level-up confetti above the child views. */
    @Override
    public void dispatchDraw(Canvas canvas) {
        // Overlays are painted after the children so they appear on top of them.
        super.dispatchDraw(canvas);
        stageController.draw(canvas);
        long now = SystemClock.uptimeMillis();
        float density = getResources().getDisplayMetrics().density;
        if (burstStartTime > 0) {
            long elapsed = now - burstStartTime;
            // The burst lasts 420 ms. At 210 ms progress is 0.5, giving alpha 75, a stroke of 2 dp
            // and a ring radius of 20.5 dp.
            float progress = elapsed / 420f;
            if (progress >= 1f) {
                burstStartTime = 0;
            } else {
                paint.setShader(null);
                paint.setColor(getContext().getColor(R.color.zz_joy_glow));
                paint.setAlpha((int) (150 * (1f - progress)));
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth((2.5f - progress) * density);
                canvas.drawCircle(burstX, burstY, (8f + 25f * progress) * density, paint);

                paint.setStyle(Paint.Style.FILL);
                // Five dots 0.4π radians (72 degrees) apart ring the point, moving out from 9 dp
                // toward 37 dp and shrinking from 2 dp toward 1 dp.
                for (int index = 0; index < 5; index++) {
                    double angle = index * Math.PI * 0.4;
                    float distance = (9f + 28f * progress) * density;
                    float dotX = burstX + (float) Math.cos(angle) * distance;
                    float dotY = burstY + (float) Math.sin(angle) * distance;
                    canvas.drawCircle(dotX, dotY, (2f - progress) * density, paint);
                }
            }
        }

        // Draw a short confetti animation when a level is reached.
        if (sparkStartTime > 0) {
            // The confetti lasts 950 ms.
            float progress = (now - sparkStartTime) / 950f;
            if (progress >= 1f) {
                sparkStartTime = 0;
            } else {
                View stage = findViewById(R.id.workshop_stage);
                Rect stageRect = this.stageRect;
                // Falls back to 40 percent of the panel height when the stage is missing or not
                // visible.
                float origin = getHeight() * 0.40f;
                if (stage != null && stage.getGlobalVisibleRect(stageRect)) {
                    int[] loc = location;
                    getLocationInWindow(loc);
                    float top = 90f * density;
                    // The stage centre is shifted into panel coordinates by subtracting the
                    // panel's window top, then kept at least 90 dp from both panel edges; at
                    // density 2 on an 800 pixel tall panel that range is 180 to 620.
                    origin = Math.max(top, Math.min(getHeight() - top, stageRect.centerY() - loc[1]));
                }

                int sparkCount = 18;
                int[] colorIds = glowColorIds;
                paint.setStyle(Paint.Style.FILL);
                for (int index = 0; index < sparkCount; index++) {
                    // Each spark is turned 2.39996 radians, about 137.5 degrees, past the previous
                    // one, so index 1 lands near 137 degrees and index 2 near 275 degrees.
                    double angle = index * 2.39996;
                    // The radius grows with the square root of progress, so a quarter of the way
                    // through the sparks are already halfway out; the full radius is the smaller
                    // of 40 percent of the width and 190 dp.
                    float radius = (float) Math.sqrt(progress) * Math.min(getWidth() * .40f, 190f * density);
                    float sparkX = getWidth() / 2f + (float) Math.cos(angle) * radius;
                    // The vertical spread is flattened to 55 percent, and a drift of up to 35 dp,
                    // growing with progress squared, pulls the sparks downward.
                    float sparkY = origin + (float) Math.sin(angle) * radius * .55f + 35f * density * progress * progress;
                    paint.setColor(getContext().getColor(colorIds[index % colorIds.length]));
                    paint.setAlpha((int) (220 * (1f - progress)));
                    canvas.save();
                    canvas.rotate(index * 33 + 110f * progress, sparkX, sparkY);
                    canvas.drawRoundRect(sparkX - 3f * density, sparkY - 6f * density, sparkX + 3f * density, sparkY + 6f * density, 2f * density, 2f * density, paint);
                    canvas.restore();
                }
            }
        }
        paint.setAlpha(255);
        paint.setStyle(Paint.Style.FILL);
        // Another frame is requested only while either animation still runs, so redrawing stops
        // once both start times are back to 0.
        if (burstStartTime > 0 || sparkStartTime > 0) postInvalidateOnAnimation();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // A new gesture lifts the block set by focus loss; until then the rest of the old gesture
        // is swallowed.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            touchBlocked = false;
        } else if (touchBlocked) {
            return true;
        }
        // When the gesture handler takes the event, nothing below runs for it: no press tracking,
        // no child dispatch and no burst.
        if (gestureHandler.onTouch(event)) {
            if (event.getActionMasked() == MotionEvent.ACTION_UP
                    || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                releaseParentIntercept();
            }
            return true;
        }
        stageController.onTouch(event);
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            releaseParentIntercept();
            downX = event.getX();
            downY = event.getY();
            burstRequested = false;
            multiTouch = false;
            moved = false;
            // Local coordinates plus the panel's window position give the coordinates that
            // findTouchTarget compares with global visible rectangles.
            getLocationInWindow(location);
            pressedView = findTouchTarget(this, (int) (downX + location[0]), (int) (downY + location[1]));
            if (pressedView != null) {
                // The platform click sound is turned off on the pressed view so that only
                // AttachTracker plays.
                pressedView.setSoundEffectsEnabled(false);
                // Views whose gesture is not a plain tap keep their parent from taking over the
                // gesture, such as a scrolling ancestor claiming the drag.
                if (!"tap".equals(ViewCoachHint.gestureOf(pressedView))) {
                    interceptParent = pressedView.getParent();
                    if (interceptParent != null) interceptParent.requestDisallowInterceptTouchEvent(true);
                }
            }
            animatePress();
        } else if (action == MotionEvent.ACTION_POINTER_DOWN) {
            multiTouch = true;
            releaseParentIntercept();
            releasePressAnimation();
        } else if (action == MotionEvent.ACTION_MOVE) {
            // Movement beyond the system touch slop from the down point marks the gesture as
            // moved, which rules out the release burst.
            int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
            if (Math.hypot(event.getX() - downX, event.getY() - downY) > slop) {
                moved = true;
                releasePressAnimation();
            }
        }
        boolean handled = super.dispatchTouchEvent(event);
        // The parent clears its disallow-intercept flag when it receives ACTION_DOWN during the
        // dispatch above, so the request is repeated once the down has been handled.
        if (action == MotionEvent.ACTION_DOWN && handled && interceptParent != null) {
            interceptParent.requestDisallowInterceptTouchEvent(true);
        }
        gestureHandler.onTouchUp(event, handled);
        stageController.onRelease(event, handled);
        if (action == MotionEvent.ACTION_UP) {
            releaseParentIntercept();
            // The release burst needs a handled touch on a pressed view that is still enabled and
            // attached, no movement beyond slop, a single pointer, an unlocked panel and no burst
            // already claimed through finishTouch.
            if (handled && pressedView != null && pressedView.isEnabled() && pressedView.isAttachedToWindow()
                    && !moved && !multiTouch && !locked && !burstRequested) {
                // The release point must hit the same view as the press, so sliding off onto
                // another view gives neither burst nor sound.
                View release = findTouchTarget(this, (int) (event.getX() + location[0]), (int) (event.getY() + location[1]));
                if (release == pressedView) {
                    startBurstAt(event.getX(), event.getY());
                    // The sound button gets no tap sound here; its own click toggles the effects
                    // setting.
                    if (pressedView != soundButton) {
                        AttachTracker.play(getContext(), 0);
                    }
                }
            }
            releasePressAnimation();
            pressedView = null;
        } else if (action == MotionEvent.ACTION_CANCEL) {
            releaseParentIntercept();
            releasePressAnimation();
            pressedView = null;
            // A cancelled gesture also cuts a running burst short.
            burstStartTime = 0;
        }
        return handled;
    }

    /** Moves the round label row, progress bar and dock into the scroll content on short windows, or back onto the panel. */
    public final void rearrangeChildren(boolean shortWindow) {
        // Called on every measure pass; moveViewTo skips views already in the target layout, so
        // repeated calls leave them in place.
        ScrollView scrollView = findViewById(R.id.xp_scroll);
        if (scrollView == null || scrollView.getChildCount() == 0) return;
        LinearLayout content = (LinearLayout) scrollView.getChildAt(0);
        View stage = findViewById(R.id.workshop_round);
        // The label's parent is what moves, so the whole block around the label goes with it.
        View paper = stage == null ? null : (View) stage.getParent();
        View controls = findViewById(R.id.xp_progress);
        View coach = findViewWithTag("sl-dock");
        if (paper == null || controls == null) return;
        if (shortWindow) {
            // In short windows the three views lead the scroll content at indexes 0, 1 and 2, so
            // they scroll along with it.
            moveViewTo(paper, content, 0);
            moveViewTo(controls, content, 1);
            if (coach != null) moveViewTo(coach, content, 2);
            return;
        }
        moveViewTo(paper, this, 0);
        moveViewTo(controls, this, 1);
        // Back on the panel the dock takes the scroll view's index, which puts it directly before
        // the scroll view.
        if (coach != null) moveViewTo(coach, this, indexOfChild(scrollView));
    }

    /** Writes the latest level and lock state into the panel. */
    public void setRoundState(int completed, int total, boolean codeMode, boolean judging, boolean waiting) {
        // A round in code mode or being judged counts one level past the completed count; 3
        // completed while judging gives level 4.
        int level = completed + ((codeMode || judging) ? 1 : 0);
        locked = waiting;
        largeHaptic = judging;
        View practiceButton = findViewById(R.id.xp_practice);
        if (practiceButton != null) {
            practiceButton.setEnabled(!waiting && !judging);
        }

        // On the first call, or when the level drops, the new level counts as already shown and
        // any pending or running level-up stops; going from 5 to 3 shows nothing, while a later
        // rise to 4 animates.
        if (!initialized || level < currentLevel) {
            lastLevel = level;
            removeCallbacks(levelUpRunnable);
            sparkStartTime = 0;
            ZzGameProgress progressBar = findViewById(R.id.xp_progress);
            if (progressBar != null) {
                progressBar.stopAnimation();
            }
        }
        currentLevel = level;
        initialized = true;
        // No level-up is scheduled once every round is complete.
        if (completed < total) scheduleHapticTick();
    }

    public final void startBurstAt(float x, float y) {
        // With animations off no start time is set, so dispatchDraw paints no burst.
        if (!PanelHelper.areAnimationsEnabled()) {
            return;
        }
        burstX = x;
        burstY = y;
        burstStartTime = SystemClock.uptimeMillis();
        postInvalidateOnAnimation();
    }

    /** Finds the deepest visible, enabled view under the point that is clickable or a non-text leaf view of this package. */
    public final View findTouchTarget(View view, int x, int y) {
        // A view that is hidden, disabled, clipped out or not under the point ends the search for
        // its whole subtree.
        if (view.getVisibility() != VISIBLE || !view.isEnabled() || !view.getGlobalVisibleRect(hitRect)
                || !hitRect.contains(x, y)) return null;
        boolean group = view instanceof ViewGroup;
        if (group) {
            ViewGroup container = (ViewGroup) view;
            // Children are tried from last to first, the topmost in drawing order, and the first
            // hit wins.
            for (int index = container.getChildCount() - 1; index >= 0; index--) {
                View child = findTouchTarget(container.getChildAt(index), x, y);
                if (child != null) return child;
            }
        }
        // A group returns itself only when it is clickable and no child matched.
        return view.isClickable() || (!group && !(view instanceof TextView)
                && view.getClass().getName().startsWith("com.bravavia.zanzan.ui.")) ? view : null;
    }

    public boolean hasController() {
        return session != null;
    }

    /** Marks the touch as handled, shows the burst at the press point and optionally plays the confirm sound. */
    public void finishTouch(boolean startBurst) {
        // The flag is set before the attach and focus check, so the generic release burst stays
        // suppressed even when no effect runs here.
        burstRequested = true;
        if (!isAttachedToWindow() || !hasWindowFocus()) return;
        // The burst appears at the down point, not at the current touch position.
        if (pressedView != null) startBurstAt(downX, downY);
        if (startBurst) {
            // Sound code 4 for the undo button, 1 for any other view.
            AttachTracker.play(getContext(), pressedView != null && pressedView.getId() == R.id.workshop_undo
                    ? 4 : 1);
        }
    }

    public final void animatePress() {
        // Only text views, which include buttons, and image buttons shrink to 97 percent; a
        // running animation is cancelled first so quick taps do not stack.
        if (!(pressedView instanceof TextView || pressedView instanceof ImageButton)
                || !PanelHelper.areAnimationsEnabled()) return;
        pressedView.animate().cancel();
        pressedView.animate().scaleX(.97f).scaleY(.97f).setDuration(80).start();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        stageController.beginHint();
        AttachTracker.acquire(getContext(), this);
        updateSoundButton();
        // The posted layout request runs after attachment completes, so onMeasure reads the window
        // frame and ancestor heights again.
        post(this::requestLayout);
    }

    @Override
    public void onDetachedFromWindow() {
        stageController.reset();
        gestureHandler.reset();
        if (session != null) session.dismissMenu();
        resetState();
        // A level gained but not yet animated is marked shown, so reattaching does not replay it.
        lastLevel = currentLevel;
        AttachTracker.release(this);
        super.onDetachedFromWindow();
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        TextView practice = findViewById(R.id.xp_practice);
        if (practice != null) {
            ViewCoachHint.styleButton(practice);
            practice.setVisibility(View.VISIBLE);
            practice.setOnClickListener(view -> stageController.onHintClick());
        }
        TextView zanLabel = findViewById(R.id.workshop_round);
        if (zanLabel != null) {
            zanLabel.setTextColor(getContext().getColor(R.color.zz_studio_tile));
            int gap = getResources().getDimensionPixelSize(R.dimen.zz_studio_gap);
            zanLabel.setPadding(gap, gap, gap, gap);
            zanLabel.setBackground(new ZanIconViews.TextHighlightDrawable(zanLabel));
        }
        soundButton = findViewById(R.id.xp_sound);
        if (soundButton != null) {
            soundButton.setBackground(new RoundedBackground(getContext(), RoundedBackground.MODE_MEDIUM));
            // The platform click sound is off; the click only flips the stored effects setting and
            // refreshes the icon and description.
            soundButton.setSoundEffectsEnabled(false);
            soundButton.setOnClickListener(view -> {
                AttachTracker.setEffectsEnabled(getContext(), !AttachTracker.isEffectsEnabled(getContext()));
                updateSoundButton();
            });
            updateSoundButton();
        }
        LinearLayout actions = findViewById(R.id.xp_actions);
        View reset = findViewById(R.id.workshop_reset);
        if (actions != null && reset != null && reset.getParent() == actions) {
            // Removing and re-adding moves the reset button to the end of the action row.
            actions.removeView(reset);
            actions.addView(reset);
            actions.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        }
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // With a session, all child placement is done by it; LinearLayout layout runs only without
        // one.
        if (session != null) {
            session.layoutChildren();
            return;
        }
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    public void onMeasure(int widthSpec, int heightSpec) {
        // Styling is reapplied on every measure pass, with or without a session.
        FeedbackVisuals.applyTaskStyle(findViewById(R.id.xp_task_paper), findViewById(R.id.workshop_rule));
        FeedbackVisuals.applyReadingStyle(findViewById(R.id.workshop_stage));
        if (session != null) {
            int mode = MeasureSpec.getMode(heightSpec);
            int limitedHeight = MeasureSpec.getSize(heightSpec);
            Resources resources = getResources();
            // Height starts from the display, is replaced by the visible window frame when that
            // has a height, then by ancestors: walking outward, each measured ScrollView overrides
            // it, and the first measured RecyclerView overrides it and ends the walk. A bounded
            // spec finally caps it.
            int containerHeight = resources.getDisplayMetrics().heightPixels;
            getWindowVisibleDisplayFrame(windowRect);
            if (windowRect.height() > 0) containerHeight = windowRect.height();
            ViewParent ancestor = getParent();
            while (ancestor != null) {
                if (ancestor instanceof RecyclerView) {
                    View recyclerView = (View) ancestor;
                    if (recyclerView.getHeight() > 0) {
                        containerHeight = recyclerView.getHeight() - recyclerView.getPaddingTop() - recyclerView.getPaddingBottom();
                    }
                    break;
                }
                if (ancestor instanceof ScrollView && ((View) ancestor).getHeight() > 0) {
                    View scroll = (View) ancestor;
                    containerHeight = scroll.getHeight() - scroll.getPaddingTop() - scroll.getPaddingBottom();
                }
                ancestor = ancestor.getParent();
            }
            if (mode != MeasureSpec.UNSPECIFIED && limitedHeight > 0) containerHeight = Math.min(containerHeight, limitedHeight);
            int measuredWidth = MeasureSpec.getSize(widthSpec);
            int measuredHeight = Math.max(0, containerHeight);
            // Children are not measured here; the session receives the final size instead.
            session.applySize(measuredWidth, measuredHeight);
            setMeasuredDimension(measuredWidth, measuredHeight);
            return;
        }
        Resources resources = getResources();
        int padding = resources.getDimensionPixelSize(R.dimen.zz_theme_paper_inset);
        // Widths under 360 dp use the smaller play inset; at density 3 that threshold is 1080
        // pixels.
        if (MeasureSpec.getSize(widthSpec) < resources.getDisplayMetrics().density * 360) {
            padding = resources.getDimensionPixelSize(R.dimen.zz_play_inset);
        }
        // Side padding centres content no wider than the max content dimension; a 1200 pixel width
        // with an 800 pixel max gives 200 on each side, unless the inset is larger.
        int sidePadding = Math.max(padding, (MeasureSpec.getSize(widthSpec)
                - resources.getDimensionPixelSize(R.dimen.zz_play_content_max)) / 2);
        // Padding is only set when it differs, so steady passes leave it alone.
        if (getPaddingLeft() != sidePadding) {
            setPadding(sidePadding, padding, sidePadding, padding);
        }
        int contentWidth = Math.max(0, MeasureSpec.getSize(widthSpec) - sidePadding * 2);
        for (int id : actionButtonIds) {
            TextView button = findViewById(id);
            if (button == null) continue;
            Paint paint = button.getPaint();
            // Text width plus compound padding and 2 pixels of slack, then kept at least the
            // action dimension and otherwise at most a third of the content width.
            int textWidth = (int) Math.ceil(paint.measureText(button.getText().toString()))
                    + button.getCompoundPaddingLeft() + button.getCompoundPaddingRight() + 2;
            int buttonWidth = Math.max(resources.getDimensionPixelSize(R.dimen.zz_play_action), Math.min(textWidth, contentWidth / 3));
            if (button.getLayoutParams().width != buttonWidth) button.getLayoutParams().width = buttonWidth;
        }

        View undo = findViewById(R.id.workshop_undo);
        View reset = findViewById(R.id.workshop_reset);
        if (undo != null && reset != null) {
            // Width left after undo, reset and two gaps, floored at 0; together with the theme
            // maximum it caps each weighted button.
            int available = Math.max(0, contentWidth - undo.getLayoutParams().width
                    - reset.getLayoutParams().width
                    - resources.getDimensionPixelSize(R.dimen.zz_play_gap) * 2);
            for (int id : weightedButtonIds) {
                View button = findViewById(id);
                if (button == null || !(button.getLayoutParams() instanceof LayoutParams)) continue;
                LayoutParams params = (LayoutParams) button.getLayoutParams();
                params.weight = 0;
                params.width = Math.min(available, resources.getDimensionPixelSize(R.dimen.zz_theme_action_max));
            }
        }

        Resources system = resources;
        // The same height search as the session branch, except the starting value subtracts the
        // window chrome dimension and a RecyclerView also loses two small gaps.
        int fallbackHeight = system.getDisplayMetrics().heightPixels
                - system.getDimensionPixelSize(R.dimen.zz_play_window_chrome);
        getWindowVisibleDisplayFrame(windowRect);
        if (windowRect.height() > 0) fallbackHeight = windowRect.height();
        ViewParent ancestor = getParent();
        while (ancestor != null) {
            if (ancestor instanceof ScrollView && ((View) ancestor).getHeight() > 0) {
                View scroll = (View) ancestor;
                fallbackHeight = scroll.getHeight() - scroll.getPaddingTop() - scroll.getPaddingBottom();
            }
            if (ancestor instanceof RecyclerView) {
                View recyclerView = (View) ancestor;
                if (recyclerView.getHeight() > 0) {
                    int margins = system.getDimensionPixelSize(R.dimen.zz_learning_small_gap) * 2;
                    fallbackHeight = recyclerView.getHeight() - recyclerView.getPaddingTop()
                            - recyclerView.getPaddingBottom() - margins;
                }
                break;
            }
            ancestor = ancestor.getParent();
        }
        int heightMode = MeasureSpec.getMode(heightSpec);
        int limitedHeight = MeasureSpec.getSize(heightSpec);
        if (heightMode != MeasureSpec.UNSPECIFIED && limitedHeight > 0) {
            fallbackHeight = Math.min(fallbackHeight, limitedHeight);
        }
        fallbackHeight = Math.max(0, fallbackHeight);
        // Below the short-window dimension the label block, progress bar and dock move into the
        // scroll content.
        boolean shortWindow = fallbackHeight < resources.getDimensionPixelSize(R.dimen.zz_v14_short_window);
        rearrangeChildren(shortWindow);
        // The panel is then measured at exactly this height, whatever mode the parent passed.
        heightSpec = MeasureSpec.makeMeasureSpec(fallbackHeight, MeasureSpec.EXACTLY);
        super.onMeasure(widthSpec, heightSpec);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (!hasFocus) {
            touchBlocked = true;
            long now = SystemClock.uptimeMillis();
            // A synthetic cancel at the last down point goes to super.dispatchTouchEvent,
            // bypassing this class's handler, so children end their gestures without the press
            // bookkeeping running; the event is recycled even if dispatch throws.
            MotionEvent cancel = MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, downX, downY, 0);
            try {
                super.dispatchTouchEvent(cancel);
            } finally {
                cancel.recycle();
            }
            cancelPendingInputEvents();
        }
        super.onWindowFocusChanged(hasFocus);
        if (!hasFocus) {
            gestureHandler.reset();
            resetState();
            // A level reached while unfocused is marked shown so it does not animate when focus
            // returns.
            lastLevel = currentLevel;
        } else {
            updateSoundButton();
            // The stage controller resumes only when the panel is neither waiting nor judging.
            if (!locked && !largeHaptic) stageController.resume();
        }
    }

    public final void updateSoundButton() {
        if (soundButton == null) return;
        // Icon, description and selected state all follow the stored effects setting.
        boolean enabled = AttachTracker.isEffectsEnabled(getContext());
        soundButton.setImageResource(enabled ? R.drawable.zz_game_sound_on : R.drawable.zz_game_sound_off);
        soundButton.setContentDescription(getContext().getString(enabled ? R.string.zz_joy_sound_on : R.string.zz_joy_sound_off));
        soundButton.setSelected(enabled);
    }

    public final void releaseParentIntercept() {
        // The parent is cleared after use, so the request is undone at most once per gesture.
        if (interceptParent != null) {
            interceptParent.requestDisallowInterceptTouchEvent(false);
            interceptParent = null;
        }
    }

    public final void releasePressAnimation() {
        if (!(pressedView instanceof TextView || pressedView instanceof ImageButton)) return;
        pressedView.animate().cancel();
        // With animations off or the view detached, the scale snaps back to 1 instead of animating
        // over 150 ms.
        if (!PanelHelper.areAnimationsEnabled() || !pressedView.isAttachedToWindow()) {
            pressedView.setScaleX(1f);
            pressedView.setScaleY(1f);
            return;
        }
        pressedView.animate().scaleX(1f).scaleY(1f).setDuration(150).start();
    }

    /** Creates the layout session once; later calls are ignored. */
    public void initSession(String type, JSONObject launch, Runnable restart, Runnable complete) {
        if (session != null) return;
        session = new GamePanelLayout(this, type, launch, restart, complete);
    }

    public final void resetDragState() {
        scrollDirection = 0;
        autoScrolling = false;
        // Removing the pending post stops a scroll loop that is already queued.
        removeCallbacks(autoScrollRunnable);
    }

    public void resetState() {
        releaseParentIntercept();
        stageController.pause();
        removeCallbacks(levelUpRunnable);
        resetDragState();
        ZzGameProgress progressBar = findViewById(R.id.xp_progress);
        if (progressBar != null) {
            progressBar.stopAnimation();
        }
        // The menu is dismissed here only while detached.
        if (session != null && !isAttachedToWindow()) session.dismissMenu();
        sparkStartTime = 0;
        burstStartTime = 0;
        if (pressedView != null) {
            pressedView.animate().cancel();
            pressedView.setScaleX(1f);
            pressedView.setScaleY(1f);
        }
        pressedView = null;
        AttachTracker.stopAll();
        invalidate();
    }

    /** Posts the level-up effect when the current level is above the last one shown. */
    public void scheduleHapticTick() {
        if (currentLevel <= lastLevel || locked || !isAttachedToWindow()) return;
        // Removing before posting keeps at most one level-up run queued.
        removeCallbacks(levelUpRunnable);
        post(levelUpRunnable);
    }

    public int getBackgroundStyle() { return backgroundStyle; }

    public void setBackgroundStyle(int style) {
        backgroundStyle = style;
        // The same style reaches the background and the progress bar's tile shape.
        setBackground(new ZzGamePanels.BackgroundDrawable(getContext(), backgroundStyle));
        ZzGameProgress progressBar = findViewById(R.id.xp_progress);
        if (progressBar != null) progressBar.setTileShape(backgroundStyle);
    }

}
