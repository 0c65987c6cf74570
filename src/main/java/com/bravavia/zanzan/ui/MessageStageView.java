/*
 * Builds one screen where a message is composed from six picture tokens, a partner's reading of it
 * is judged, and the source text can be viewed. A PartnerReview model supplies the JSON config for
 * text and art and a JSONArray state that decides every visible choice. The constructor creates
 * every child once, and refresh() rewrites their text, visibility, enablement and selection from
 * the current state and the tab field. Children are placed by hand on a 320-unit design width that
 * onMeasure scales, and the three tabs stack their views at one top offset and switch by
 * visibility. The group claims touches itself and routes them to registered targets, dropping a
 * press whenever the state or tab changes mid-gesture.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MessageStageView extends ViewGroup {
    /**
     * Design width in density-independent units; every x and width passed to layoutChild is in
     * this space and is stretched by scale and centred by offsetX.
     */
    private static final float BASE_WIDTH = 320f;
    public final PartnerReview model;
    public final JSONObject data;
    public final float density;
    public final SceneView visualView;
    public final ImageButton sourceButton;
    public final ImageButton originalButton;
    public final TextView writeTab;
    public final TextView readTab;
    public final TextView draftView;
    public final TextView counterView;
    public final ImageButton previewButton;
    public final ImageButton clearButton;
    public final TextView replyView;
    public final TextView[] reasonViews;
    public final TextView reasonFullView;
    public final TextView sourceTextView;
    /**
     * Views that take taps, in registration order; findTouchTarget returns the first enabled,
     * visible one under the finger, and layoutChild gives these a 48-unit minimum size.
     */
    public final ArrayList<View> touchTargets = new ArrayList<>();
    public final ChipView[] tokenViews = new ChipView[6];
    public final ChipView[] verdictViews = new ChipView[2];
    /**
     * Layout factor from onMeasure, clamped to 0.8–1.45, applied by dp() and sp() but not by
     * toPx().
     */
    public float scale = 1f;
    /**
     * Left edge of the design area in pixels; it is negative when the clamped scale makes the
     * design wider than the view.
     */
    public float offsetX;
    /**
     * Selected tab: 0 composes the draft, 1 shows the partner's reading, 2 shows the source text.
     */
    public int tab;
    /**
     * Tracking for the single press in progress; pressedPointer is -1 when there is none, and
     * pressedKey is the stateKey() captured at the down event.
     */
    public View pressedView;
    public int pressedPointer = -1;
    public String pressedKey = "";
    public float downX;
    public float downY;
    public boolean moved;
    /**
     * Pixel sizes computed in onMeasure and reused by onLayout, so onLayout depends on a measure
     * pass having run first.
     */
    public float topY;
    public float contentHeight;
    public float draftHeight;
    public float replyHeight;
    public float sourceHeight;
    public float tokenRowHeight;
    public float reasonHeight;
    /**
     * Set by the lifecycle callbacks; either flag makes isInteractive() false and blocks every
     * tap.
     */
    public boolean detached;
    public boolean unfocused;

    /**
     * Creates and adds children in drawing order and registers the touch targets; registration
     * order decides which target wins an overlapping hit. refresh() runs last because it reads
     * every field set here.
     */
    public MessageStageView(Context context, PartnerReview model) {
        super(context);
        this.model = model;
        data = model.config;
        density = getResources().getDisplayMetrics().density;
        setTag("message365-stage");
        setBackgroundColor(0xfffffae9);
        visualView = new SceneView(context, data.optString("visualSource365"));
        addView(visualView);
        sourceButton = makeIconButton(context, ForestActionIcon.ForestAction.HEAR, "听这张资料卡",
                "ms365-source", model::speakScenario);
        // The book button reads the scenario aloud and switches to the source tab.
        originalButton = makeIconButton(context, ForestActionIcon.ForestAction.READ, "查看资料原文",
                "ms365-original", () -> { this.model.speakScenario(); selectTab(2); });
        writeTab = makeReasonView(context, "编留言", "ms365-write", () -> selectTab(0));
        readTab = makeReasonView(context, "伙伴试读", "ms365-read", this::playReply);
        draftView = makeTextView(context, 14, false);
        draftView.setTag("ms365-draft");
        draftView.setPadding(toPx(10), toPx(8), toPx(10), toPx(8));
        draftView.setBackground(makeRoundedBackground(0xfffffdf5, 0xffd5c899, 1));
        addView(draftView);
        counterView = makeTextView(context, 11, true);
        addView(counterView);
        previewButton = makeIconButton(context, ForestActionIcon.ForestAction.HEAR, "读给伙伴听",
                "ms365-preview", this::playReply);
        clearButton = makeIconButton(context, ForestActionIcon.ForestAction.RESET, "清空留言",
                "ms365-clear", this.model::clearAll);
        // The six token chips share one tap handler keyed by index, and the tapped index goes to
        // the model, which owns the draft positions.
        for (int i = 0; i < tokenViews.length; i++) {
            tokenViews[i] = new ChipView(context, 0, i);
            addView(tokenViews[i]);
            final int index = i;
            registerTouchTarget(tokenViews[i], () -> this.model.onTokenTapped(index));
        }
        replyView = makeTextView(context, 14, false);
        replyView.setTag("ms365-reply");
        replyView.setPadding(toPx(8), toPx(6), toPx(8), toPx(6));
        replyView.setBackground(makeRoundedBackground(0xffedf1df, 0xff99ac75, 1));
        addView(replyView);
        for (int i = 0; i < verdictViews.length; i++) {
            verdictViews[i] = new ChipView(context, 1, i);
            addView(verdictViews[i]);
            final int index = i;
            // Verdict and reason taps pass slots 8 and 9 to submitChoice, the same state slots
            // refresh() reads back to mark the selection.
            registerTouchTarget(verdictViews[i], () -> this.model.submitChoice(8, index));
        }
        // One reason button per entry of messageReasons; the short label comes from
        // visualReasonLabels365 at the same index, and the full reason text becomes its spoken
        // description.
        JSONArray reasons = data.optJSONArray("messageReasons");
        reasonViews = new TextView[reasons.length()];
        for (int i = 0; i < reasonViews.length; i++) {
            final int index = i;
            reasonViews[i] = makeReasonView(context, data.optJSONArray("visualReasonLabels365").optString(i),
                    "ms365-reason:" + i, () -> this.model.submitChoice(9, index));
            reasonViews[i].setContentDescription(reasons.optString(i));
            reasonViews[i].setTextSize(13);
        }
        reasonFullView = makeTextView(context, 12, false);
        reasonFullView.setPadding(toPx(8), toPx(6), toPx(8), toPx(6));
        reasonFullView.setTag("ms365-reason-full");
        addView(reasonFullView);
        sourceTextView = makeTextView(context, 14, false);
        sourceTextView.setPadding(toPx(12), toPx(8), toPx(12), toPx(8));
        sourceTextView.setText(data.optString("scenario"));
        sourceTextView.setTag("ms365-source-text");
        sourceTextView.setBackground(makeRoundedBackground(0xfffffdf5, 0xffd5c899, 1));
        addView(sourceTextView);
        refresh();
    }

    /**
     * Ignores out-of-range tabs and calls made while not interactive; any model playback is
     * stopped before the visible tab changes.
     */
    public void selectTab(int nextTab) {
        if (!isInteractive() || nextTab < 0 || nextTab > 2) return;
        model.stopPlayback();
        tab = nextTab;
        refresh();
    }

    /**
     * Previews only once the source is picked and at least one token is placed. The view switches
     * to the reading tab only if the preview leaves slot 7 equal to hashState of the state, which
     * is the test isReplyReady() uses.
     */
    public void playReply() {
        if (!isInteractive() || !isSourcePicked()
                || PartnerReview.tokenMask(model.getState()) == 0) return;
        model.preview();
        if (isReplyReady()) { tab = 1; refresh(); }
    }

    /**
     * Rewrites every child from the model state and tab, then requests a layout because text
     * lengths feed the heights measured in onMeasure.
     */
    public void refresh() {
        // A press begun under another state or tab, or one that outlives interactivity, is dropped
        // so the coming up event cannot click a view whose meaning changed.
        if (pressedPointer >= 0 && (!isInteractive() || !pressedKey.equals(stateKey()))) cancelPress();
        JSONArray state = model.getState();
        boolean ready = isInteractive() && isSourcePicked();
        // The two icon buttons and the write tab stay usable before the source is picked; every
        // other target waits for slot 0 to equal 1.
        for (View target : touchTargets) {
            target.setEnabled(isInteractive() && (target == sourceButton || target == originalButton
                    || target == writeTab || ready));
        }
        writeTab.setSelected(tab == 0); readTab.setSelected(tab == 1);
        originalButton.setSelected(tab == 2);
        // With an empty token mask the draft shows a hint that depends on whether the source is
        // picked; otherwise it shows the built message.
        draftView.setText(PartnerReview.tokenMask(state) == 0
                ? (isSourcePicked() ? "选图卡，编成你的留言" : "先听资料，也可以点书本看原文")
                : PartnerReview.buildMessage(data, state));
        String draft = PartnerReview.buildMessage(data, state);
        // Counts Unicode code points rather than chars, so a surrogate pair counts once. The limit
        // defaults to 120 when messageMaxChars is absent; a 121-point draft reads "121 / 120 字" in
        // the warning colour.
        counterView.setText(draft.codePointCount(0, draft.length()) + " / "
                + data.optInt("messageMaxChars", 120) + " 字");
        counterView.setTextColor(draft.codePointCount(0, draft.length())
                > data.optInt("messageMaxChars", 120) ? 0xffa64c39 : 0xff6b745a);
        for (int i = 0; i < tokenViews.length; i++) {
            tokenViews[i].setVisibility(tab == 0 ? View.VISIBLE : View.INVISIBLE);
            tokenViews[i].setEnabled(ready && tab == 0);
            // Bit i of tokenMask marks token i as placed; for example, mask 5 (binary 101) selects
            // chips 0 and 2.
            tokenViews[i].setSelected((PartnerReview.tokenMask(state) & (1 << i)) != 0);
            tokenViews[i].setContentDescription(data.optJSONArray("messageTokens").optString(i)
                    + (tokenViews[i].isSelected() ? "，已放入，再点拿回" : "，点按加入留言"));
            tokenViews[i].invalidate();
        }
        // Views of inactive tabs become INVISIBLE rather than GONE, so they keep their layout
        // slot, and hitsView ignores them for touches.
        for (View view : new View[] {draftView, counterView, previewButton, clearButton}) {
            view.setVisibility(tab == 0 ? View.VISIBLE : View.INVISIBLE);
        }
        previewButton.setEnabled(ready && tab == 0 && PartnerReview.tokenMask(state) != 0);
        clearButton.setEnabled(ready && tab == 0);
        replyView.setVisibility(tab == 1 ? View.VISIBLE : View.INVISIBLE);
        // The model's reply text appears only when slot 7 matches hashState; otherwise a prompt
        // asks for the draft to be finished first.
        replyView.setText(isReplyReady() ? model.describeState(state) : "先编好留言，再请伙伴试读");
        for (int i = 0; i < verdictViews.length; i++) {
            verdictViews[i].setVisibility(tab == 1 ? View.VISIBLE : View.INVISIBLE);
            verdictViews[i].setEnabled(ready && tab == 1 && isReplyReady());
            // Slot 8 holds the chosen verdict index.
            verdictViews[i].setSelected(state.optInt(8) == i);
            verdictViews[i].invalidate();
        }
        for (int i = 0; i < reasonViews.length; i++) {
            reasonViews[i].setVisibility(tab == 1 ? View.VISIBLE : View.INVISIBLE);
            reasonViews[i].setEnabled(ready && tab == 1 && isReplyReady());
            reasonViews[i].setSelected(state.optInt(9) == i);
        }
        reasonFullView.setVisibility(tab == 1 ? View.VISIBLE : View.INVISIBLE);
        // Slot 9 holds the chosen reason index, and a non-negative value shows that reason's full
        // text.
        reasonFullView.setText(state.optInt(9) >= 0
                ? data.optJSONArray("messageReasons").optString(state.optInt(9))
                : "选一个理由，说说你为什么这样改。");
        sourceTextView.setVisibility(tab == 2 ? View.VISIBLE : View.INVISIBLE);
        // Dims disabled targets to 45% opacity; it runs after every enable flag is set, so it
        // reflects the final state.
        for (View target : touchTargets) {
            target.setAlpha(target.isEnabled() ? 1f : 0.45f);
        }
        visualView.invalidate();
        requestLayout();
    }

    /**
     * Reattaching clears the detached flag and refreshes so targets can be enabled again.
     */
    @Override
    public void onAttachedToWindow() { super.onAttachedToWindow(); detached = false; refresh(); }
    /**
     * Detaching cancels the press and stops playback before super runs, so no press or audio stays
     * tied to a view that has left the window.
     */
    @Override
    public void onDetachedFromWindow() {
        detached = true; cancelPress(); model.stopPlayback(); super.onDetachedFromWindow();
    }
    /**
     * Losing window focus blocks input the same way detaching does; regaining it only clears the
     * flag, and refresh() runs in both cases.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus); unfocused = !hasFocus;
        if (!hasFocus) { cancelPress(); model.stopPlayback(); }
        refresh();
    }
    /**
     * Derives scale from the available width, measures each tab's text-dependent heights and asks
     * for enough height to hold the tallest tab below the header at topY.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec); float baseTop = 129f;
        // For example, a 1080-pixel width at density 3 gives 1080 / 960 = 1.125, and a 720-pixel
        // width gives 0.75, which is clamped up to 0.8.
        scale = Math.max(.8f, Math.min(1.45f, width / (density * BASE_WIDTH)));
        // Centres the scaled design. At 1080 pixels and scale 1.125, dp(320) is 1080, so offsetX
        // is 0. At 720 pixels and scale 0.8, dp(320) is 768, so offsetX is -24.
        offsetX = (width - dp(BASE_WIDTH)) / 2f; topY = dp(baseTop);
        // Leaves room for the 46-unit icon at the top of a token chip plus about 2.8 lines of its
        // 11sp label, which starts 51 units down.
        tokenRowHeight = Math.max(dp(78), dp(50) + sp(11) * 2.8f);
        // Text heights are measured at the widths these views get in onLayout, 250 units for the
        // draft column and 304 for full-width views, and each has a floor.
        draftHeight = Math.max(dp(73), measureTextHeight(draftView, dp(250)));
        // This row holds the character counter under the draft.
        reasonHeight = Math.max(dp(25), measureTextHeight(counterView, dp(250)));
        replyHeight = Math.max(dp(76), measureTextHeight(replyView, dp(304)));
        sourceHeight = Math.max(dp(140), measureTextHeight(sourceTextView, dp(304)));
        // Sizes the full reason box for the tallest reason in the config, not just the chosen one,
        // so picking another reason does not change the layout.
        float reasonFullHeight = dp(75);
        JSONArray reasons = data.optJSONArray("messageReasons");
        for (int i = 0; i < reasons.length(); i++) {
            String reason = reasons.optString(i);
            StaticLayout layout = StaticLayout.Builder.obtain(reason, 0, reason.length(),
                            reasonFullView.getPaint(),
                            Math.max(1, Math.round(dp(304)) - reasonFullView.getPaddingLeft()
                                - reasonFullView.getPaddingRight()))
                    .setIncludePad(false).build();
            reasonFullHeight = Math.max(reasonFullHeight, layout.getHeight()
                + reasonFullView.getPaddingTop() + reasonFullView.getPaddingBottom() + dp(4));
        }
        // The first term is the compose column: draft, counter and two token rows with gaps. The
        // second is the reading column: reply, verdict row, one 54-unit row per reason and the
        // full reason box.
        float lower = Math.max(draftHeight + reasonHeight + dp(2) + (tokenRowHeight + dp(5)) * 2f,
                replyHeight + dp(64) + reasonViews.length * dp(54) + reasonFullHeight);
        contentHeight = Math.max(lower, sourceHeight);
        // Adds an 8-unit bottom margin under the tallest tab and lets resolveSize reconcile it
        // with the parent's height spec.
        setMeasuredDimension(width, resolveSize(Math.round(topY + contentHeight + dp(8)), heightMeasureSpec));
    }
    /**
     * Places every child. x and width are design units converted by layoutChild, while y and
     * height are pixels already scaled, which is why they are wrapped in dp() or taken from
     * onMeasure.
     */
    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The header holds the scene image, the two icon buttons and the two tab buttons, laid out
        // on every pass whatever the tab.
        layoutChild(visualView, 8, dp(3), 90, dp(72)); layoutChild(sourceButton, 153, dp(12), 54, dp(54));
        layoutChild(originalButton, 238, dp(12), 54, dp(54)); layoutChild(writeTab, 8, dp(78), 148, dp(48));
        layoutChild(readTab, 164, dp(78), 148, dp(48)); layoutChild(draftView, 8, topY, 250, draftHeight);
        layoutChild(clearButton, 264, topY, 48, dp(48)); layoutChild(previewButton, 264, topY + dp(51), 48, dp(48));
        layoutChild(counterView, 8, topY + draftHeight, 250, reasonHeight);
        float tokenTop = topY + draftHeight + reasonHeight + dp(3);
        // Token chips form a three-column grid with a 103-unit pitch, so chip i sits in column i %
        // 3 and row i / 3; chip 4 lands at x 111 in the second row.
        for (int i = 0; i < tokenViews.length; i++) layoutChild(tokenViews[i], 8 + 103 * (i % 3),
                tokenTop + (tokenRowHeight + dp(5)) * (i / 3), 98, tokenRowHeight);
        // Reading-tab and source-tab views start at the same topY as the compose views; only
        // visibility decides which set shows.
        layoutChild(replyView, 8, topY, 304, replyHeight);
        for (int i = 0; i < verdictViews.length; i++) layoutChild(verdictViews[i], 8 + 156 * i,
                topY + replyHeight + dp(5), 148, dp(54));
        float reasonTop = topY + replyHeight + dp(63);
        for (int i = 0; i < reasonViews.length; i++) layoutChild(reasonViews[i], 8,
                reasonTop + dp(54) * i, 304, dp(50));
        // The full reason box takes the height left down to contentHeight, which by the measure
        // sum is at least the reasonFullHeight found there.
        layoutChild(reasonFullView, 8, reasonTop + dp(54) * reasonViews.length,
                304, contentHeight - (reasonTop - topY) - dp(54) * reasonViews.length);
        layoutChild(sourceTextView, 8, topY, 304, sourceHeight);
    }
    /**
     * Takes over the gesture at the down event only when it lands on an enabled touch target, so
     * those children never run their own touch handling and the whole gesture comes to
     * onTouchEvent.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return event.getActionMasked() == MotionEvent.ACTION_DOWN && isInteractive()
                && findTouchTarget(event.getX(), event.getY()) != null;
    }
    /**
     * Single-press handling: the down event picks a target, movement beyond the system touch slop
     * turns the press into a drag, and an up event still inside the target clicks it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        // A second finger or a cancel aborts the press, and the event is still consumed.
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_POINTER_DOWN) {
            cancelPress(); return true;
        }
        if (!isInteractive()) { cancelPress(); return true; }
        if (action == MotionEvent.ACTION_DOWN) {
            cancelPress(); pressedView = findTouchTarget(event.getX(), event.getY());
            if (pressedView == null) return false;
            pressedPointer = event.getPointerId(0); downX = event.getX(); downY = event.getY();
            pressedKey = stateKey(); pressedView.setPressed(true); return true;
        }
        // Events from a gesture that never started a press, or whose first pointer is not the one
        // that pressed, are left unhandled.
        if (pressedPointer < 0 || event.getPointerId(0) != pressedPointer) return false;
        // A state or tab change since the down event cancels the press, matching the check in
        // refresh().
        if (!pressedKey.equals(stateKey())) { cancelPress(); return true; }
        if (action == MotionEvent.ACTION_MOVE) {
            // Once moved is set it stays set until cancelPress, so sliding back over the target
            // does not restore the tap.
            if (Math.hypot(event.getX() - downX, event.getY() - downY)
                    > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                moved = true; pressedView.setPressed(false);
            }
            return true;
        }
        if (action != MotionEvent.ACTION_UP) return true;
        View target = pressedView;
        // The target is saved because cancelPress clears pressedView, and clearing before the
        // click means any refresh the click triggers sees no press in progress.
        boolean tap = !moved && hitsView(target, event.getX(), event.getY());
        cancelPress(); if (tap) target.performClick(); return true;
    }
    /**
     * Clears the pressed look and the tracking fields; pressedKey is left as is because refresh()
     * checks pressedPointer before comparing it.
     */
    public void cancelPress() {
        if (pressedView != null) pressedView.setPressed(false);
        pressedView = null; pressedPointer = -1; moved = false;
    }
    public final View findTouchTarget(float x, float y) {
        for (View target : touchTargets) {
            if (target.isEnabled() && hitsView(target, x, y)) return target;
        }
        return null;
    }
    /**
     * Each registered view also gets a click listener that repeats the interactive, enabled and
     * visible checks, so clicks arriving outside onTouchEvent, such as accessibility actions,
     * follow the same rules.
     */
    public final void registerTouchTarget(View view, Runnable action) {
        touchTargets.add(view); view.setFocusable(true);
        view.setOnClickListener(ignored -> {
            if (isInteractive() && view.isEnabled() && view.getVisibility() == View.VISIBLE) action.run();
        });
    }
    /**
     * Measures and places one child exactly, growing touch targets right and down to at least 48
     * density units regardless of scale. At density 2 and scale 0.8, a 48-unit button would be 77
     * pixels but is raised to 96.
     */
    public final void layoutChild(View child, float x, float y, float width, float height) {
        int widthPx = Math.round(dp(width)); int heightPx = Math.round(height);
        if (touchTargets.contains(child)) {
            widthPx = Math.max(widthPx, toPx(48)); heightPx = Math.max(heightPx, toPx(48));
        }
        int left = Math.round(offsetX + dp(x)); int top = Math.round(y);
        child.measure(MeasureSpec.makeMeasureSpec(widthPx, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(heightPx, MeasureSpec.EXACTLY));
        child.layout(left, top, left + widthPx, top + heightPx);
    }
    /**
     * Builds a transparent, unpadded icon button, adds it as a child and registers it as a touch
     * target with the given action.
     */
    public final ImageButton makeIconButton(Context context, ForestActionIcon.ForestAction action,
                                       String description, String tag, Runnable click) {
        ImageButton button = new ImageButton(context); button.setBackgroundColor(Color.TRANSPARENT);
        button.setImageDrawable(new ForestActionIcon(context, action)); button.setPadding(0, 0, 0, 0);
        button.setScaleType(ImageView.ScaleType.FIT_CENTER);
        button.setContentDescription(description); button.setTag(tag);
        addView(button); registerTouchTarget(button, click); return button;
    }
    public final TextView makeTextView(Context context, int size, boolean center) {
        TextView view = new TextView(context); view.setTextSize(size); view.setTextColor(0xff543d23);
        view.setGravity(center ? Gravity.CENTER : Gravity.START | Gravity.TOP);
        view.setIncludeFontPadding(false); view.setBackgroundColor(Color.TRANSPARENT);
        return view;
    }
    /**
     * The background shows pressed, then selected, then default. StateListDrawable picks the first
     * matching entry, so the addState order matters and the empty state set must come last.
     */
    public final TextView makeReasonView(Context context, String label, String tag, Runnable click) {
        TextView view = makeTextView(context, 13, true); view.setPadding(toPx(5), toPx(4), toPx(5), toPx(4));
        view.setText(label); view.setTag(tag);
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[] {android.R.attr.state_pressed}, makeRoundedBackground(0xffdbe9d1, 0xff5a8b65, 2));
        background.addState(new int[] {android.R.attr.state_selected}, makeRoundedBackground(0xffedf3da, 0xff5a8b65, 2));
        background.addState(new int[0], makeRoundedBackground(0xfffffcf1, 0xffd5c899, 1));
        view.setBackground(background); addView(view); registerTouchTarget(view, click); return view;
    }
    /**
     * Measures at an exact width with unbounded height and returns the pixel height; the view
     * keeps that measured size until layoutChild measures it again.
     */
    public final float measureTextHeight(TextView view, float width) {
        view.measure(MeasureSpec.makeMeasureSpec(Math.round(width), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        return view.getMeasuredHeight();
    }
    /**
     * Rounded card with a 12-unit corner and the given border; these sizes use toPx, so they do
     * not follow the layout scale.
     */
    public final Drawable makeRoundedBackground(int fill, int stroke, int strokeDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill); drawable.setCornerRadius(toPx(12));
        drawable.setStroke(toPx(strokeDp), stroke); return drawable;
    }
    /**
     * toPx applies density only, while dp applies density and layout scale.
     */
    public final int toPx(float dp) { return Math.round(dp * density); }
    public final float dp(float value) { return value * density * scale; }
    /**
     * Uses the font-scaled density, so text follows the user's font size setting as well as the
     * layout scale.
     */
    public final float sp(float value) {
        return value * getResources().getDisplayMetrics().scaledDensity * scale;
    }
    /**
     * Hit test in this group's coordinates against the child's laid-out bounds, with the right and
     * bottom edges excluded; a view that is not VISIBLE never matches.
     */
    public final boolean hitsView(View view, float x, float y) {
        return view.getVisibility() == View.VISIBLE && x >= view.getLeft() && x < view.getRight()
                && y >= view.getTop() && y < view.getBottom();
    }
    /**
     * Two keys are equal only if both the state's JSON text and the tab match.
     */
    public final String stateKey() { return model.getState() + ":" + tab; }
    /**
     * Input is accepted only while the view is attached and window-focused and the model itself
     * allows it.
     */
    public final boolean isInteractive() { return !detached && !unfocused && model.isInteractive(); }
    /**
     * Slot 0 equal to 1 marks the source as picked.
     */
    public final boolean isSourcePicked() { return model.getState().optInt(0) == 1; }
    /**
     * The reply counts as ready while slot 7 stores the hash of the current state, so any later
     * change that alters the hash makes it stale.
     */
    public final boolean isReplyReady() {
        return model.getState().optInt(7) == PartnerReview.hashState(model.getState());
    }

    /**
     * A self-drawn button for a token (kind 0) or a verdict (kind 1), indexed into the config
     * arrays; it paints its own card, icon, position badges and label.
     */
    public final class ChipView extends View {
        public final int kind; public final int index;
        public final Drawable icon;
        public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        public final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        public StaticLayout textLayout;

        public ChipView(Context context, int kind, int index) {
            super(context); this.kind = kind; this.index = index;
            // Token chips take their art name from visualArt365, and verdict chips share one fixed
            // art name. A null icon makes onDraw fall back to drawNativeIcon.
            icon = createVisual(context, kind == 0 ? data.optJSONArray("visualArt365").optString(index)
                    : "v363:face:1");
            setTag("ms365-" + (kind == 0 ? "token" : "verdict") + ":" + index);
            if (kind == 1) setContentDescription(index == 0 ? "这份留言让伙伴明白了" : "这份留言还需要修改");
        }

        /**
         * Draws the card's fill and then its stroke with one paint, followed by the icon, badges
         * and label; the pressed colour takes priority over the selected one.
         */
        @Override
        public void onDraw(Canvas canvas) {
            fillPaint.setStyle(Paint.Style.FILL);
            fillPaint.setColor(isPressed() ? 0xffd9e8cf : isSelected() ? 0xffedf3d7 : 0xfffffcf2);
            canvas.drawRoundRect(dp(1), dp(1), getWidth() - dp(1), getHeight() - dp(1), dp(10), dp(10), fillPaint);
            fillPaint.setStyle(Paint.Style.STROKE); fillPaint.setColor(isSelected() ? 0xff4b8863 : 0xffd5c899);
            fillPaint.setStrokeWidth(dp(isSelected() ? 2 : 1));
            canvas.drawRoundRect(dp(1), dp(1), getWidth() - dp(1), getHeight() - dp(1), dp(10), dp(10), fillPaint);
            fillPaint.setStyle(Paint.Style.FILL);
            if (kind == 0) {
                RectF image = new RectF(getWidth() / 2f - dp(25), dp(3), getWidth() / 2f + dp(25), dp(49));
                String arts = data.optJSONArray("visualArt365").optString(index);
                if (icon != null) drawImageIcon(canvas, icon, image);
                else drawNativeIcon(canvas, fillPaint, arts, image);
                // Numbered badge for each draft position holding this token.
                for (int order = 1; order <= 6; order++) {
                    // Slots 1 to 6 hold the token index at each draft position. Each matching
                    // position draws a badge at the same corner, so with two matches the higher
                    // number is drawn last and ends up on top.
                    if (model.getState().optInt(order) != index) continue;
                    fillPaint.setColor(0xff48855e);
                    canvas.drawCircle(getWidth() - dp(11), dp(12), dp(8), fillPaint);
                    fillPaint.setColor(0xffffffff);
                    fillPaint.setTextSize(sp(9)); fillPaint.setTextAlign(Paint.Align.CENTER);
                    canvas.drawText(String.valueOf(order), getWidth() - dp(11), dp(15), fillPaint);
                }
            } else {
                drawImageIcon(canvas, icon, new RectF(dp(7), dp(6), dp(44), getHeight() - dp(6)));
            }
            String label = kind == 0 ? data.optJSONArray("visualLabels365").optString(index)
                    : index == 0 ? "说明白了" : "还要修改";
            textPaint.setColor(0xff543d23); textPaint.setTypeface(Typeface.DEFAULT_BOLD);
            textPaint.setTextSize(sp(11));
            // Token labels span the chip minus 5 units per side; verdict labels leave a 52-unit
            // left column for the face icon drawn between 7 and 44 units.
            int width = Math.max(1, Math.round(getWidth() - dp(kind == 0 ? 10 : 52)));
            textLayout = StaticLayout.Builder.obtain(label, 0, label.length(), textPaint, width)
                    .setAlignment(Layout.Alignment.ALIGN_CENTER).setIncludePad(false).build();
            int saved = canvas.save();
            // Token labels sit 51 units down, just under the icon box that ends at 49; verdict
            // labels are centred vertically.
            canvas.translate(dp(kind == 0 ? 5 : 48),
                    kind == 0 ? dp(51) : (getHeight() - textLayout.getHeight()) / 2f);
            textLayout.draw(canvas); canvas.restoreToCount(saved);
        }
    }

    /**
     * Shows the scenario art stretched over the whole view and exposes the scenario text as its
     * spoken description.
     */
    public final class SceneView extends View {
        public final Drawable background;
        public SceneView(Context context, String art) {
            super(context); background = createVisual(context, art);
            setContentDescription(data.optString("scenario"));
        }
        @Override public void onDraw(Canvas canvas) {
            drawImageIcon(canvas, background, new RectF(0, 0, getWidth(), getHeight()));
        }
    }

    /**
     * Does nothing for a null drawable; otherwise it rounds the rectangle to integer bounds and
     * draws.
     */
    public final void drawImageIcon(Canvas canvas, Drawable drawable, RectF rect) {
        if (drawable == null) return;
        drawable.setBounds(Math.round(rect.left), Math.round(rect.top),
                Math.round(rect.right), Math.round(rect.bottom));
        drawable.draw(canvas);
    }

    /**
     * Names starting with v become ResourceDrawable instances; any other name yields null, so
     * callers draw a native icon or nothing.
     */
    public final Drawable createVisual(Context context, String name) {
        if (name.startsWith("v")) return new ResourceDrawable(context, name);
        return null;
    }

    /**
     * Strokes a simple outline inside rect, chosen by the art name and drawn with the caller's
     * paint; unknown names fall through to a card with three lines.
     */
    public final void drawNativeIcon(Canvas canvas, Paint paint, String art, RectF rect) {
        // size is 36% of the shorter side; for the 50 by 46 token icon box this is about 16.6
        // units.
        float cx = rect.centerX(); float cy = rect.centerY(); float size = Math.min(rect.width(), rect.height()) * .36f;
        paint.setColor(0xff577e62); paint.setStrokeWidth(dp(2)); paint.setStyle(Paint.Style.STROKE);
        if (art.equals("native:clock") || art.equals("native:due")) {
            canvas.drawRoundRect(rect.left + dp(6), rect.top + dp(4), rect.right - dp(6),
                    rect.bottom - dp(4), dp(6), dp(6), paint);
            canvas.drawLine(rect.left + dp(6), rect.top + dp(13), rect.right - dp(6), rect.top + dp(13), paint);
            for (int i = 0; i < 3; i++) canvas.drawCircle(cx + (i - 1) * dp(8), cy + dp(6), dp(1.5f), paint);
        } else if (art.equals("native:water") || art.equals("native:rain") || art.equals("native:pool")) {
            paint.setColor(0xff549da9);
            // Pool draws three horizontal S-curves 9 units apart; water and rain draw three closed
            // drop outlines spaced 0.8 × size apart.
            for (int i = 0; i < 3; i++) {
                Path wave = new Path(); float x = cx + (i - 1) * size * .8f;
                if (art.equals("native:pool")) {
                    wave.moveTo(rect.left + dp(3), cy + dp(9) * (i - 1));
                    wave.cubicTo(cx - size, cy + dp(9) * (i - 1) - dp(9), 
                            cx + size, cy + dp(9) * (i - 1) + dp(9), rect.right - dp(3), cy + dp(9) * (i - 1));
                } else {
                    wave.moveTo(x, cy - size * .6f); wave.quadTo(x - size * .6f, cy + size * .7f,
                            x, cy + size * .8f); wave.quadTo(x + size * .6f, cy + size * .7f, x, cy - size * .6f);
                }
                canvas.drawPath(wave, paint);
            }
        } else if (art.equals("native:sun")) {
            canvas.drawCircle(cx, cy, size * .55f, paint);
            // Eight rays at 45-degree steps, running from 0.75 × size to size out from the centre.
            for (int i = 0; i < 8; i++) {
                double angle = Math.PI * i / 4; canvas.drawLine(cx + (float) Math.cos(angle) * size * .75f,
                        cy + (float) Math.sin(angle) * size * .75f, cx + (float) Math.cos(angle) * size,
                        cy + (float) Math.sin(angle) * size, paint);
            }
        } else if (art.equals("native:chair")) {
            canvas.drawRect(cx - size * .6f, cy - size, cx + size * .6f, cy, paint);
            canvas.drawLine(cx - size, cy, cx + size, cy, paint);
            canvas.drawLine(cx - size * .8f, cy, cx - size * .8f, cy + size, paint);
            canvas.drawLine(cx + size * .8f, cy, cx + size * .8f, cy + size, paint);
        } else if (art.equals("native:bookmark")) {
            Path ribbon = new Path(); ribbon.moveTo(cx - size * .55f, cy - size);
            ribbon.lineTo(cx + size * .55f, cy - size); ribbon.lineTo(cx + size * .55f, cy + size);
            ribbon.lineTo(cx, cy + size * .5f); ribbon.lineTo(cx - size * .55f, cy + size);
            ribbon.close(); canvas.drawPath(ribbon, paint);
        } else if (art.equals("native:people")) {
            for (int i = 0; i < 3; i++) {
                float x = cx + (i - 1) * size * .85f;
                canvas.drawCircle(x, cy - size * .45f, size * .24f, paint);
                // Each figure is a head circle above an upper half-arc for the shoulders.
                canvas.drawArc(x - size * .35f, cy, x + size * .35f, cy + size, 180, 180, false, paint);
            }
        } else if (art.equals("native:home")) {
            Path roof = new Path(); roof.moveTo(cx - size, cy); roof.lineTo(cx, cy - size);
            roof.lineTo(cx + size, cy); roof.moveTo(cx - size * .7f, cy); roof.lineTo(cx - size * .7f, cy + size);
            roof.lineTo(cx + size * .7f, cy + size); roof.lineTo(cx + size * .7f, cy);
            canvas.drawPath(roof, paint);
        } else if (art.equals("native:ball")) {
            // A circle, a 160-degree arc from 30 degrees through the lower half, and a horizontal
            // line through the centre.
            canvas.drawCircle(cx, cy, size, paint); canvas.drawArc(cx - size, cy - size, cx + size, cy + size, 30, 160, false, paint);
            canvas.drawLine(cx - size, cy, cx + size, cy, paint);
        } else {
            canvas.drawRoundRect(rect.left + dp(7), rect.top + dp(4), rect.right - dp(7),
                    rect.bottom - dp(4), dp(5), dp(5), paint);
            if (art.equals("native:dictionary")) {
                paint.setStyle(Paint.Style.FILL); paint.setTextAlign(Paint.Align.CENTER);
                paint.setTextSize(sp(15)); canvas.drawText("Aa", cx, cy + dp(5), paint);
            } else {
                for (int i = 0; i < 3; i++) canvas.drawLine(cx - size * .7f, cy + dp(8) * (i - 1),
                        cx + size * .7f, cy + dp(8) * (i - 1), paint);
            }
        }
        // Restores the fill style because onDraw reuses this paint for the position badges right
        // after the call.
        paint.setStyle(Paint.Style.FILL);
    }
}
