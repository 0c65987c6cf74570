/*
 * Shows a panel with a friend button, a hand button and a prompt word, all driven by a
 * GreetingHost that supplies state, config, animation progress and whether input is allowed.
 * refresh reads the host each time to pick button images, enabled and visible flags and the hand's
 * tilt, then requests layout, and onMeasure and onLayout size and place the children from the
 * panel's size and that same progress. dispatchTouchEvent handles touch for the whole panel,
 * tracks one pressed child and clicks it only if the finger stays within touch slop and the host
 * identity is unchanged; the clicks call back into the host. Losing window focus clears any press
 * and calls host.stop.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravavia.zanzan.R;

import org.json.JSONObject;

public final class GreetingPanel extends ViewGroup {
    public interface GreetingHost {
        JSONObject state();
        JSONObject getConfig();
        float getProgress();
        String identity();
        boolean canInteract();
        boolean isWaiting();
        void onFriendPressed();
        void onHandPressed();
        void stop();
    }
    public final GreetingHost host;
    /**
     * Slots 0 to 7 hold friend frames, chosen as a pair by friendFrameOffset plus a 0 or 1
     * animation step, and slot 8 is the hand image.
     */
    public final Drawable[] frames = new Drawable[9];
    public final ImageButton friendButton;
    public final ImageButton handButton;
    public final TextView promptText;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * The child currently held down, or null; only this child can be clicked when the finger
     * lifts, and onDraw outlines it.
     */
    public View pressedView;
    /**
     * host.identity() as captured at ACTION_DOWN; every later event of the gesture is compared
     * against it.
     */
    public String touchIdentity;
    public float downX;
    public float downY;
    /**
     * Starts true so the buttons can be enabled by the constructor's refresh before any focus
     * callback arrives.
     */
    public boolean windowFocused = true;
    /**
     * Children are added in the order friend, hand, prompt, and refresh runs last because it reads
     * all three. The click listeners check isEnabled again, so a performClick on a disabled button
     * does not reach the host.
     */
    public GreetingPanel(Context context, GreetingHost host) { super(context); this.host = host; setTag("greeting227-panel"); setWillNotDraw(false); setClipChildren(true); for (int index = 0; index < frames.length; ++index) frames[index] = new ResourceDrawable(context, "v227:friends:" + index); friendButton = createButton(); friendButton.setOnClickListener(v -> { if (friendButton.isEnabled()) host.onFriendPressed(); }); friendButton.setTag("greeting227-friend"); handButton = createButton(); handButton.setImageDrawable(frames[8]); handButton.setContentDescription("点小手，挥手回应"); handButton.setTag("greeting227-hand"); handButton.setOnClickListener(v -> { if (handButton.isEnabled()) host.onHandPressed(); }); promptText = new TextView(context); promptText.setGravity(Gravity.CENTER); promptText.setTextSize(24); promptText.setTextColor(context.getColor(R.color.zz_game_ink)); promptText.setTypeface(null, Typeface.BOLD); promptText.setMaxLines(1); promptText.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); addView(promptText); refresh(); }
    /**
     * Maps config "friend" (default 1) to the first slot of a frame pair: 1 gives 0, 2 gives 2, 3
     * gives 4, and 4 or more gives 6, while 0 or less clamps to 0.
     */
    public final int friendFrameOffset() {
        return Math.max(0, Math.min(3, host.getConfig().optInt("friend", 1) - 1)) * 2;
    }
    public final ImageButton createButton() { ImageButton button = new ImageButton(getContext()); button.setBackgroundColor(Color.TRANSPARENT); button.setPadding(0, 0, 0, 0); button.setScaleType(ImageView.ScaleType.FIT_CENTER); addView(button); return button; }
    /**
     * Handles every event here instead of passing it to the children, so the buttons' own touch
     * handling never runs and clicks come only from performClick on ACTION_UP.
     */
    @Override public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        float x = event.getX(), y = event.getY();
        // A cancel, a second pointer, lost focus or a host that refuses input ends any press and
        // consumes the event without a click.
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_POINTER_DOWN || event.getPointerCount() != 1 || !windowFocused || !host.canInteract()) {
            clearPressed();
            return true;
        }
        if (action == MotionEvent.ACTION_DOWN) {
            clearPressed();
            // The hand is tested after the friend, so where the two overlap the hand wins.
            if (hitTest(friendButton, x, y)) pressedView = friendButton;
            if (hitTest(handButton, x, y)) pressedView = handButton;
            // Returning false for a down that hits no button tells Android not to send the rest of
            // this gesture to this view.
            if (pressedView == null) return false;
            pressedView.setPressed(true);
            downX = x;
            downY = y;
            touchIdentity = host.identity();
            invalidate();
            return true;
        }
        // A press started under another identity is dropped.
        if (pressedView != null && !host.identity().equals(touchIdentity)) {
            clearPressed();
            return true;
        }
        if (action == MotionEvent.ACTION_MOVE) {
            // Moving farther than the platform touch slop from the down point drops the press, and
            // it is not restored if the finger comes back.
            if (Math.hypot(x - downX, y - downY) > ViewConfiguration.get(getContext()).getScaledTouchSlop())
                clearPressed();
            return true;
        }
        if (action == MotionEvent.ACTION_UP) {
            View target = pressedView;
            // A click needs the lift point still inside the same enabled, visible child and within
            // slop; with no press, target is null, hitTest returns false and nothing fires.
            boolean click = hitTest(target, x, y) && Math.hypot(x - downX, y - downY) <= ViewConfiguration.get(getContext()).getScaledTouchSlop();
            clearPressed();
            if (click) target.performClick();
            return true;
        }
        // Any other action, such as a second pointer lifting, is claimed only while a press is
        // active.
        return pressedView != null;
    }
    /**
     * Also forgets the stored identity and invalidates, so the outline drawn in onDraw goes away.
     */
    public void clearPressed() { if (pressedView != null) pressedView.setPressed(false); pressedView = null; touchIdentity = null; invalidate(); }
    /**
     * Converts dp to pixels, rounded to the nearest: 7 at density 2.75 gives 19.25, so 19.
     */
    public final int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    public void refresh() {
        JSONObject state = host.state();
        float progress = host.getProgress();
        // A negative progress means no animation is running; any value from 0 up counts as
        // animating.
        boolean animating = progress >= 0f;
        boolean acted = state.has("acted");
        boolean hello = host.getConfig().optString("targetWord").equals("Hello");
        boolean correct = EnglishGameView.isCorrectSelection(host.getConfig(), state);
        // sin(progress·6π) is positive on three stretches of progress 0..1, so the friend flips
        // between its two frames: 0.1 gives sin(0.6π) ≈ 0.95, the second frame, and 0.2 gives
        // sin(1.2π) < 0, the first.
        friendButton.setImageDrawable(frames[friendFrameOffset() + (animating && (float) Math.sin(progress * Math.PI * 6) > 0f ? 1 : 0)]);
        // The friend takes taps in phase 0 or once "heard" is set, and never after "acted".
        friendButton.setEnabled(windowFocused && host.canInteract() && !acted && (state.optInt("phase") == 0 || state.has("heard")));
        friendButton.setContentDescription((state.optInt("phase") == 0 ? "点小伙伴听 " : "选择小伙伴回应 ") + host.getConfig().optString("targetWord"));
        // Reads as (correct and not waiting) or (animating and not waiting) or acted, because &&
        // binds tighter than ||; INVISIBLE keeps the hand's space in the layout.
        handButton.setVisibility(correct && !host.isWaiting() || animating && !host.isWaiting() || acted ? View.VISIBLE : View.INVISIBLE);
        handButton.setEnabled(windowFocused && host.canInteract() && correct && !acted);
        // Tilts the hand by up to 18 degrees either way, on the same cycle as the friend's frames.
        handButton.setRotation(animating ? (float) Math.sin(progress * Math.PI * 6) * -18f : 0f);
        // Once "acted" is set, the friend stays shown only when the target word is "Hello".
        friendButton.setVisibility(acted && !hello ? INVISIBLE : VISIBLE);
        promptText.setText(host.getConfig().optString("targetWord"));
        promptText.setAlpha(animating ? .8f : 1f);
        // Positions in onLayout also depend on progress and "acted", so layout is requested on
        // every refresh.
        requestLayout();
        invalidate();
    }
    /**
     * Child bounds are in this panel's coordinates, the same space as the event's x and y; right
     * and bottom are exclusive.
     */
    public boolean hitTest(View view, float x, float y) { return view != null && view.isEnabled() && view.getVisibility() == VISIBLE && x >= view.getLeft() && x < view.getRight() && y >= view.getTop() && y < view.getBottom(); }
    /**
     * Clamping to at least 1 keeps the measure spec from getting a zero or negative size on a very
     * small panel.
     */
    public final void measureView(View view, int width, int height) { view.measure(MeasureSpec.makeMeasureSpec(Math.max(1, width), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(Math.max(1, height), MeasureSpec.EXACTLY)); }
    /**
     * Centers the child on (x, y) from its measured size, so it has to be measured first.
     */
    public final void layoutCentered(View view, float x, float y) { int left = Math.round(x - view.getMeasuredWidth() / 2f), top = Math.round(y - view.getMeasuredHeight() / 2f); view.layout(left, top, left + view.getMeasuredWidth(), top + view.getMeasuredHeight()); }
    @Override public void onDetachedFromWindow() { clearPressed(); super.onDetachedFromWindow(); }
    /**
     * The outline goes on the pressed child, the accessibility-focused one, or the friend when
     * selection is 0 with no animation and no "acted". Style is set back to FILL afterwards
     * because the same paint fills the background on the next draw.
     */
    @Override public void onDraw(Canvas canvas) { paint.setColor(getContext().getColor(R.color.zz_game_paper)); canvas.drawRoundRect(0, 0, getWidth(), getHeight(), 20, 20, paint); paint.setColor(0xFFE8EAD1); if (friendButton.getVisibility() == VISIBLE) { float friendCenter = (friendButton.getLeft() + friendButton.getRight()) / 2f; float shadowWidth = friendButton.getMeasuredWidth() * .43f; canvas.drawOval(friendCenter - shadowWidth, getHeight() * .84f, friendCenter + shadowWidth, getHeight() * .9f, paint); } for (View view : new View[]{friendButton, handButton}) { if (view.getVisibility() != VISIBLE) continue; boolean target = view == friendButton && host.state().optInt("selection", -1) == 0 && host.getProgress() < 0f && !host.state().has("acted"); if (view == pressedView || target || view.isAccessibilityFocused()) { paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dp(2)); paint.setColor(0xFF8BAC65); canvas.drawRoundRect(view.getLeft() + dp(3), view.getTop() + dp(3), view.getRight() - dp(3), view.getBottom() - dp(3), dp(18), dp(18), paint); paint.setStyle(Paint.Style.FILL); } } }
    /**
     * Without an animation, progress counts as 1 after "acted" and 0 before it. The friend shifts
     * right by progress times three times a third of the smaller side: at 600×400 that is 396 at
     * full and 198 at 0.5, and for "Hello" the shift runs from full back to zero instead. Its
     * center y puts its bottom edge at 90% of the height.
     */
    @Override public void onLayout(boolean changed, int left, int top, int right, int bottom) { float width = getWidth(), height = getHeight(), progress = host.getProgress(); float animationProgress = progress < 0f ? (host.state().has("acted") ? 1f : 0f) : progress; boolean animating = progress >= 0f || host.state().has("acted"); boolean hello = host.getConfig().optString("targetWord").equals("Hello"); float friendJump = animating ? (hello ? 1f - animationProgress : animationProgress) * Math.min(width * .33f, height * .33f) * 3f : 0f; layoutCentered(friendButton, width * .5f + friendJump, height * .9f - friendButton.getMeasuredHeight() / 2f); layoutCentered(handButton, width * .2f, height * .64f); layoutCentered(promptText, width * .5f, promptText.getMeasuredHeight() / 2f + dp(7)); }
    /**
     * Uses the spec sizes whatever the mode. The prompt gets 48dp of height, scaled up by font
     * scale but never down. The friend takes the smallest of 61% of the width, 70% of the height
     * and the room left below the prompt: at 600×400, density 1, that is min(366, 280, 288) = 280,
     * and the hand gets min(138, 116) = 116.
     */
    @Override public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) { int width = MeasureSpec.getSize(widthMeasureSpec), height = MeasureSpec.getSize(heightMeasureSpec); setMeasuredDimension(width, height); measureView(promptText, Math.min(width - dp(20), dp(230)), Math.round(dp(48) * Math.max(1f, getResources().getConfiguration().fontScale))); int friendSize = Math.round(Math.min(Math.min(width * .61f, height * .7f), height * .9f - promptText.getMeasuredHeight() - dp(24))); measureView(friendButton, friendSize, friendSize); int handSize = Math.round(Math.min(width * .23f, height * .29f)); measureView(handButton, handSize, handSize); }
    /**
     * Focus is stored before refresh so the enabled flags follow it; losing focus also stops the
     * host.
     */
    @Override public void onWindowFocusChanged(boolean focused) { super.onWindowFocusChanged(focused); windowFocused = focused; clearPressed(); if (!focused) host.stop(); refresh(); }
}
