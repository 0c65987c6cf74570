/*
 * A custom ViewGroup for one greeting round: a paper card with a friend button, a small hand
 * button, a title showing the target word and a live-region hint subtitle. refresh rebuilds every
 * child's image, state, translation and text from the host's state JSON, the config captured at
 * construction and the host's waving progress. It runs after construction, layout, focus changes
 * and overrides. Touches are resolved in dispatchTouchEvent rather than by the children, with the
 * host identity as a token that drops a press spanning an identity change. The panel also serves
 * the coach hint by naming the one tappable child and its message.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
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

public final class GuidedGreetingPanel extends ViewGroup implements ViewCoachHint.GuidePanel, ViewCoachHint.ChildFilter {
    public final GreetingPanel.GreetingHost host;
    /**
     * Captured once. canInteract compares it by reference with host.getConfig(), so after the host
     * switches config this panel ignores input and no longer stops the host.
     */
    public final JSONObject config;
    public final TextView titleView;
    public final TextView subtitleView;
    public final ImageButton friendButton;
    public final ImageButton handButton;
    /**
     * Index 8 is the hand image. getFriendActor returns an even base from 0 to 6, and refresh may
     * add 1 for the alternate waving frame, so friend frames span 0 to 7.
     */
    public final Drawable[] frameDrawables = new Drawable[9];
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Empty means no override; refresh then falls back to a hint string derived from state.
     */
    public String overrideText = "";
    public String overrideDescription = "";
    public boolean windowFocused = true;
    public float downX;
    public float downY;
    public View pressedView;
    /**
     * Host identity captured at ACTION_DOWN; a different identity on a later event cancels the
     * press.
     */
    public String touchToken;
    public GuidedGreetingPanel(Context context, GreetingPanel.GreetingHost host) {
        super(context);
        this.host = host;
        config = host.getConfig();
        setTag("greeting258-panel");
        // ViewGroups skip onDraw by default; this enables the card background, shadow and
        // highlight drawing.
        setWillNotDraw(false);
        setClipChildren(true);
        for (int index = 0; index < frameDrawables.length; index++) {
            frameDrawables[index] = new ResourceDrawable(context, "v227:friends:" + index);
        }
        friendButton = createButton("greeting258-friend");
        friendButton.setOnClickListener(view -> {
            // Accessibility actions can click the buttons directly, so interactivity is re-checked
            // here. The override is cleared so the next refresh shows the state hint.
            if (canInteract() && friendButton.isEnabled()) {
                clearOverride();
                host.onFriendPressed();
            }
        });
        handButton = createButton("greeting258-hand");
        handButton.setImageDrawable(frameDrawables[8]);
        handButton.setContentDescription("点小手，挥手回应");
        handButton.setOnClickListener(view -> {
            if (canInteract() && handButton.isEnabled()) {
                clearOverride();
                host.onHandPressed();
            }
        });
        titleView = new TextView(context);
        titleView.setGravity(Gravity.CENTER);
        titleView.setPadding(0, 0, 0, 0);
        titleView.setTextSize(24);
        titleView.setTypeface(null, Typeface.BOLD);
        titleView.setTextColor(context.getColor(R.color.zz_game_ink));
        titleView.setMaxLines(1);
        titleView.setIncludeFontPadding(false);
        // Hidden from accessibility; the friend button's description already contains the target
        // word.
        titleView.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        addView(titleView);
        subtitleView = new TextView(context);
        subtitleView.setGravity(Gravity.CENTER);
        // When the config sets this flag, the subtitle gets an opaque light background.
        if (config.optBoolean("visualEnglish294")) {
            subtitleView.setBackgroundColor(0xfffffae9);
            subtitleView.setPadding(0, 0, 0, 0);
        }
        subtitleView.setTextSize(14);
        subtitleView.setTextColor(context.getColor(R.color.zz_game_ink));
        subtitleView.setMaxLines(2);
        subtitleView.setIncludeFontPadding(false);
        subtitleView.setAccessibilityLiveRegion(ACCESSIBILITY_LIVE_REGION_POLITE);
        addView(subtitleView);
        // Runs before the first layout, while getWidth() is 0, so the friend translation is
        // provisional until onLayout refreshes again.
        refresh();
    }
    public final ImageButton createButton(String tag) {
        ImageButton button = new ImageButton(getContext());
        button.setTag(tag);
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setPadding(0, 0, 0, 0);
        button.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(button);
        return button;
    }
    public void clearOverride() {
        overrideText = "";
        overrideDescription = "";
    }
    public boolean canInteract() {
        // Reference comparison: a replacement config on the host disables this panel even if its
        // content is equal.
        return windowFocused && config == host.getConfig() && host.canInteract();
    }
    private void clearPress() {
        if (pressedView != null) {
            pressedView.setPressed(false);
        }
        pressedView = null;
        touchToken = null;
        invalidate();
    }
    private int dp(float value) {
        // Rounds to the nearest pixel: 10 dp at density 2.75 is 27.5, which gives 28.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
    private void measureExact(View view, int width, int height) {
        // Clamps to at least 1 so that a non-positive computed size, such as width - dp(20) on a
        // very narrow panel, still makes a valid exact spec.
        view.measure(
                MeasureSpec.makeMeasureSpec(Math.max(1, width), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Math.max(1, height), MeasureSpec.EXACTLY));
    }
    private boolean hitTest(View view, float x, float y) {
        // Horizontal bounds include translationX because refresh slides the friend button
        // sideways; vertical translation is not applied. Disabled or non-visible views never hit.
        return view != null && view.isEnabled() && view.getVisibility() == VISIBLE
                && x >= view.getLeft() + view.getTranslationX()
                && x < view.getRight() + view.getTranslationX()
                && y >= view.getTop()
                && y < view.getBottom();
    }
    @Override
    public boolean accepts(View view) {
        // No child is offered while the host is waving (progress >= 0) or at the confirm step.
        // Once out of exploring with a correct selection, only the hand is offered; otherwise only
        // the friend is.
        if (!canInteract() || host.getProgress() >= 0 || isConfirmStep()) {
            return false;
        }
        JSONObject state = host.state();
        if (state.optInt("phase") != 0 && EnglishGameView.isCorrectSelection(config, state)) {
            return view == handButton;
        }
        return view == friendButton;
    }
    @Override
    public TextView getLabel() {
        return subtitleView;
    }
    @Override
    public String getMessage() {
        return subtitleView.getText().toString();
    }
    @Override
    public boolean isReady() {
        return BoardUtils.hasFlag(this);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        float x = event.getX();
        float y = event.getY();
        // Cancel, a second pointer or a non-interactive panel clears any press and consumes the
        // event, so children never see it.
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_POINTER_DOWN
                || event.getPointerCount() != 1 || !canInteract()) {
            clearPress();
            return true;
        }
        if (action == MotionEvent.ACTION_DOWN) {
            clearPress();
            if (hitTest(friendButton, x, y)) {
                pressedView = friendButton;
            }
            // Tested second, so the hand wins if a point hits both buttons.
            if (hitTest(handButton, x, y)) {
                pressedView = handButton;
            }
            if (pressedView == null) {
                // A down that hits neither button is left unclaimed.
                return false;
            }
            pressedView.setPressed(true);
            downX = x;
            downY = y;
            touchToken = host.identity();
            invalidate();
            return true;
        }
        if (pressedView != null && !host.identity().equals(touchToken)) {
            clearPress();
            return true;
        }
        if (action == MotionEvent.ACTION_MOVE) {
            // Moving beyond the system touch slop cancels the press, but the gesture stays
            // consumed.
            if (Math.hypot(x - downX, y - downY) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                clearPress();
            }
            return true;
        }
        if (action == MotionEvent.ACTION_UP) {
            View target = pressedView;
            // A click needs the release inside the same button, still enabled and visible, and
            // within touch slop of the down point. clearPress runs first, so the button is no
            // longer pressed when its click fires.
            boolean click = hitTest(target, x, y)
                    && Math.hypot(x - downX, y - downY) <= ViewConfiguration.get(getContext()).getScaledTouchSlop();
            clearPress();
            if (click) {
                target.performClick();
            }
            return true;
        }
        // Any other action is consumed only while a press is still active.
        return pressedView != null;
    }
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        windowFocused = hasFocus;
        clearPress();
        // Losing focus stops the host only while this panel still owns the host's current config.
        if (!hasFocus && config == host.getConfig()) {
            host.stop();
        }
        refresh();
    }

    @Override
    public void onDetachedFromWindow() {
        clearPress();
        super.onDetachedFromWindow();
    }
    /**
     * Takes the full spec sizes in any mode. The title is 38 dp scaled by fontScale but never
     * below 1x. The subtitle is 48 dp, or, with ui389 set, at least the height of two sample
     * lines.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        titleView.setPadding(0, 0, 0, 0);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        int titleHeight = Math.round(dp(38) * Math.max(1, getResources().getConfiguration().fontScale));
        int subtitleHeight = config.has("ui389")
                ? Math.max(dp(48), TextMeasurer.buildLayout(subtitleView, "国Ag\n国Ag", Math.max(1, width)).getHeight())
                : dp(48);
        // The friend button gets the height left after the title, the subtitle and 12 dp, with a
        // floor of 80 dp. At density 1, scale 1 and height 400, that is 400-38-48-12 = 302 tall
        // and min(190, 302) = 190 wide.
        int btnSize = Math.max(dp(80), height - titleHeight - subtitleHeight - dp(12));
        measureExact(titleView, width - dp(20), titleHeight);
        measureExact(subtitleView, width, subtitleHeight);
        measureExact(friendButton, Math.min(dp(190), btnSize), btnSize);
        measureExact(handButton, dp(60), dp(60));
    }
    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = getWidth();
        int height = getHeight();
        int titleBottom = titleView.getMeasuredHeight();
        int btnWidth = friendButton.getMeasuredWidth();
        int btnHeight = friendButton.getMeasuredHeight();
        int handWidth = handButton.getMeasuredWidth();
        titleView.layout(dp(10), 0, width - dp(10), titleBottom);
        friendButton.layout(
                (width - btnWidth) / 2,
                titleBottom + dp(4),
                (width + btnWidth) / 2,
                titleBottom + dp(4) + btnHeight);
        // Puts the square hand 4 dp left of the friend button, but never closer than 8 dp to the
        // edge. Its bottom sits 4 dp above the friend's bottom because the friend is offset by
        // dp(4).
        int handLeft = Math.max(dp(8), (width - btnWidth) / 2 - handWidth - dp(4));
        handButton.layout(
                handLeft,
                titleBottom + btnHeight - handWidth,
                handLeft + handWidth,
                titleBottom + btnHeight);
        // Pinned to the panel bottom regardless of where the buttons end.
        subtitleView.layout(0, height - subtitleView.getMeasuredHeight(), width, height);
        // Refreshed again now that getWidth() is known, so the friend translation uses the real
        // width.
        refresh();
    }
    @Override
    public void onDraw(Canvas canvas) {
        paint.setColor(getContext().getColor(R.color.zz_game_paper));
        paint.setStyle(Paint.Style.FILL);
        // The card fill stops at the subtitle's top edge.
        canvas.drawRoundRect(0, 0, getWidth(), getHeight() - subtitleView.getMeasuredHeight(),
                dp(20), dp(20), paint);
        if (friendButton.getVisibility() == VISIBLE) {
            // The shadow follows the friend's horizontal slide and spans 74% of its width.
            float centerX = getWidth() / 2f + friendButton.getTranslationX();
            float shadowY = friendButton.getBottom() - dp(4);
            paint.setColor(getContext().getColor(R.color.zz_fg_green));
            paint.setAlpha(30);
            canvas.drawOval(
                    centerX - friendButton.getWidth() * 0.37f,
                    shadowY - dp(5),
                    centerX + friendButton.getWidth() * 0.37f,
                    shadowY + dp(3),
                    paint);
            // The paint is shared across draws, so full alpha is restored.
            paint.setAlpha(255);
        }
        View[] buttons = new View[]{friendButton, handButton};
        for (View button : buttons) {
            // Outlines are drawn, inset by 2 dp, only for visible buttons that are pressed,
            // selected or focused.
            if (button.getVisibility() != VISIBLE
                    || !(button.isPressed() || button.isSelected() || button.isFocused())) {
                continue;
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(2));
            paint.setColor(getContext().getColor(R.color.zz_fg_green));
            canvas.drawRoundRect(button.getLeft() + dp(2), button.getTop() + dp(2),
                    button.getRight() - dp(2), button.getBottom() - dp(2),
                    dp(16), dp(16), paint);
            paint.setStyle(Paint.Style.FILL);
        }
    }
    public int getFriendActor() {
        // Maps the friend value (default 1) to an even base frame: 1 or 5 gives 0, 2 or 6 gives 2,
        // 3 gives 4, and 0 or 4 gives 6. Any other value throws out of refresh.
        switch (config.optInt("friend", 1)) {
            case 1:
            case 5:
                return 0;
            case 2:
            case 6:
                return 2;
            case 3:
                return 4;
            case 0:
            case 4:
                return 6;
            default:
                throw new IllegalArgumentException("Unmapped greeting actor " + config.optInt("friend", 1));
        }
    }
    @Override
    public boolean isConfirmStep() {
        JSONObject state = host.state();
        // While exploring, the confirm step is reached when the seen mask equals the mask of all
        // words; after that it follows whether the action is done.
        if (state.optInt("phase") == 0) {
            return state.optInt("seen") == EnglishGameView.allWordsMask(config);
        }
        return EnglishGameView.isActionDone(config, state);
    }
    public void refresh() {
        JSONObject state = host.state();
        float progress = host.getProgress();
        boolean waving = progress >= 0;
        boolean replied = state.has("acted");
        boolean sawHello = config.optString("targetWord").equals("Hello");
        boolean ready = EnglishGameView.isCorrectSelection(config, state);
        boolean exploring = state.optInt("phase") == 0;
        // While waving, sin(progress·6π) alternates the frames. Progress 0.1 gives sin(0.6π) > 0
        // and the base+1 frame; progress 0.2 gives sin(1.2π) < 0 and the base frame.
        Drawable frame = frameDrawables[getFriendActor() + (waving && Math.sin(progress * Math.PI * 6) > 0 ? 1 : 0)];
        // The identity check skips re-setting an unchanged drawable on every refresh.
        if (friendButton.getDrawable() != frame) {
            friendButton.setImageDrawable(frame);
        }
        // Enabled only before a reply, and, outside exploring, only once heard is present.
        friendButton.setEnabled(canInteract() && !replied && (exploring || state.has("heard")));
        // Hidden after a reply unless the target word is Hello.
        friendButton.setVisibility(!replied || sawHello ? VISIBLE : INVISIBLE);
        friendButton.setSelected(ready && !waving && !replied);
        friendButton.setContentDescription((exploring ? "点小伙伴，听英语看示范："
                : "选择小伙伴：") + config.optString("targetWord"));
        // Shown with a correct selection or while waving, unless the host is waiting; after a
        // reply it always shows, dimmed to 0.65.
        handButton.setVisibility(ready && !host.isWaiting() || waving && !host.isWaiting() || replied
                ? VISIBLE : INVISIBLE);
        handButton.setEnabled(canInteract() && ready && !replied);
        handButton.setAlpha(replied ? 0.65f : 1f);
        // Swings up to 18 degrees in step with the friend's frame alternation.
        handButton.setRotation(waving && !host.isWaiting()
                ? (float) Math.sin(progress * Math.PI * 6) * -18 : 0);
        // Slides the friend toward the right edge by half the width plus half its measured width
        // plus 8 dp. For Hello it moves from off-panel back to center as progress rises; otherwise
        // it moves out, and it stays out after a non-Hello reply.
        float leaveProgress = waving ? (sawHello ? 1 - progress : progress)
                : (replied && !sawHello ? 1 : 0);
        friendButton.setTranslationX(leaveProgress
                * (getWidth() / 2f + friendButton.getMeasuredWidth() / 2f + dp(8)));
        if (!TextUtils.equals(titleView.getText(), config.optString("targetWord"))) {
            titleView.setText(config.optString("targetWord"));
        }
        // Priority order: round passed, waving, replied, exploring (with seen == 1 given its own
        // text), ready, and otherwise listen first.
        int fallbackHint = state.optBoolean("roundPassed")
                ? R.string.zz_workshop_round_ok
                : waving ? R.string.zz_eng43_wait
                : replied ? R.string.zz_eng45_replied
                : exploring ? (state.optInt("seen") == 1 ? R
                .string.zz_eng45_seen : R.string.zz_eng45_explore)
                : ready ? R.string.zz_eng45_do : R.string.zz_eng43_listen_first;
        String caregiverText = overrideText.isEmpty() ? getContext().getString(fallbackHint) : overrideText;
        String hintText;
        // With ui389 set, the shown text comes from pickFeedbackText. The three fixed gesture
        // texts that setOverride produces are withheld as feedback; any other override is passed.
        if (config.has("ui389")) {
            boolean gestureFeedback = !overrideText.equals("点小手，挥挥手")
                    && !overrideText.equals("你好，小伙伴")
                    && !overrideText.equals("再见，小伙伴");
            hintText = EnglishGameView.pickFeedbackText(
                    getContext(), config, state, waving, gestureFeedback ? overrideText : "");
        } else {
            hintText = config.optBoolean("visualEnglish294")
                    ? EnglishGameView.localizeHint(getContext(), caregiverText)
                    : caregiverText;
        }
        // Set only on change, since the subtitle is a polite live region and each new text is
        // announced.
        if (!TextUtils.equals(subtitleView.getText(), hintText)) {
            subtitleView.setText(hintText);
        }
        // The description uses the caregiver text or the override description, not the displayed
        // hint.
        subtitleView.setContentDescription(overrideText.isEmpty() ? caregiverText : overrideDescription);
        invalidate();
    }
    public void setOverride(String text, String description) {
        // Two resource strings are swapped for fixed gesture texts, the replied one depending on
        // whether the target word is Hello; any other text is stored as given.
        if (text.equals(getContext().getString(R.string.zz_eng45_selected))) {
            text = "点小手，挥挥手";
        } else if (text.equals(getContext().getString(R.string.zz_eng45_replied))) {
            text = config.optString("targetWord").equals("Hello")
                    ? "你好，小伙伴"
                    : "再见，小伙伴";
        }
        overrideText = text;
        overrideDescription = description;
        refresh();
    }
}
