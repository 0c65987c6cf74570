/*
 * Shows a story board where picture cards are placed into numbered slots, and turns taps and drags
 * on it into calls on a StoryController. The controller holds all placement state. Visibility and
 * enabled flags are re-read from it only when refreshState runs, while each CardView reads
 * values() again whenever it draws. Boolean flags in the JSON config pick one of several layouts
 * in onLayout and a matching height in onMeasure. The viewport width stored by accepts() decides
 * the narrow and default-wide variants. Touches on registered targets are intercepted at
 * ACTION_DOWN and followed for a single pointer. A gesture is dropped if the placements change
 * before it ends.
 */
package com.bravavia.zanzan.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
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

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements IndexCheck through accepts(int), which stores the viewport width that isNarrow and
 * isDefaultWide compare against.
 */
public final class StoryBoardView extends ViewGroup implements IndexCheck {
    public final StoryController controller;
    public final JSONObject config;
    /**
     * One CardView per slot, sized by the config "slots" count. Each one's index is its slot
     * number, and the picture it draws comes from controller.values() at that index.
     */
    public final CardView[] slotViews;
    /**
     * One CardView per entry of the config "frames" array. Each one's index is the frame index,
     * which also indexes frameDrawables and hearButtons.
     */
    public final CardView[] cardViews;
    /**
     * Built with index -1, so onDraw shows controller.getSelectedCard(). refreshState makes it
     * visible only while the controller is playing, and the slots are hidden at that time.
     */
    public final CardView boardView;
    public final ImageButton[] hearButtons;
    public final ImageButton sourceButton;
    public final ImageButton removeButton;
    /**
     * Indexed by frame. A card index outside this array draws no picture.
     */
    public final Drawable[] frameDrawables;
    public final float touchSize;
    public final float gap;
    /**
     * Integer.MAX_VALUE means no viewport width is known yet. Both isNarrow and isDefaultWide are
     * false in that state.
     */
    public int maxWidth = Integer.MAX_VALUE;
    /**
     * Slot outlined in yellow while a card is dragged under a "ui390" config. cancelPressedTouch
     * clears it.
     */
    public CardView hoverTarget;
    // 上次反馈时的状态键，状态变化时刷新反馈文字
    public String lastStateKey = "";
    /**
     * Updated only in sequence mode. Elsewhere it stays true, so focus never blocks input.
     */
    public boolean windowFocused = true;
    /**
     * Position of ACTION_DOWN in this view's coordinates. Drag detection and the dragged card's
     * translation are measured from it.
     */
    public float touchStartX;
    public float touchStartY;
    // 默认布局下卡片按宽度放大的系数，在 onMeasure 中更新
    public float scale = 1.0F;

    /**
     * The view reads values() as one entry per slot, holding the placed card index, or a negative
     * value for an empty slot. A slot's accessibility text and the remove button both depend on
     * that sign.
     */
    public interface StoryController {
        JSONArray values();
        int getActiveSlot();
        int getSelectedCard();
        boolean isPlaying();
        boolean isInteractive();
        String getStateKey();
        boolean moveCard(int sourceIndex, int targetSlot);
        boolean swapSlots(int sourceSlot, int targetSlot);
        void selectSlot(int slot);
        void previewCard(int index);
        void source();
        void stop();
    }

    /**
     * Needs a config with a "frames" array, because its length is read directly. Children are
     * added as slots, board, source, remove, then each card with its hear button. bindTapAction
     * appends to touchTargets in that same order, so at an overlapping point a slot wins
     * hit-testing over a card.
     */
    public StoryBoardView(Context context, JSONObject config, StoryController controller) {
        super(context);
        this.config = config;
        this.controller = controller;
        this.touchSize = getResources().getDimension(R.dimen.zz_xp_touch);
        this.gap = getResources().getDimension(R.dimen.zz_game_gap);
        setTag("story235-panel");
        setClipChildren(false);
        JSONArray frames = config.optJSONArray("frames");
        frameDrawables = new Drawable[frames.length()];
        for (int i = 0; i < frameDrawables.length; i++) {
            frameDrawables[i] = new ResourceDrawable(context, frames.optJSONObject(i).optString("picture185"));
        }
        int slotCount = config.optInt("slots");
        slotViews = new CardView[slotCount];
        for (int i = 0; i < slotViews.length; i++) {
            slotViews[i] = new CardView(context, true, i);
            slotViews[i].setTag("sl-slot:" + i);
            addView(slotViews[i]);
            // A per-iteration final copy lets each lambda keep its own slot number.
            final int currentSlot = i;
            bindTapAction(slotViews[i], () -> controller.selectSlot(currentSlot));
        }
        boardView = new CardView(context, false, -1);
        boardView.setTag("sl-board");
        // Hidden from accessibility because the slots already describe their cards.
        boardView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        addView(boardView);
        sourceButton = createIconButton(context, ForestActionIcon.ForestAction.HEAR, context.getString(R.string.zz_sl_source));
        sourceButton.setTag("sl-source");
        addView(sourceButton);
        // The same button starts the source or stops playback. refreshState swaps its icon and
        // description to match.
        bindTapAction(sourceButton, () -> {
            if (controller.isPlaying()) {
                controller.stop();
            } else {
                controller.source();
            }
        });
        removeButton = createIconButton(context, ForestActionIcon.ForestAction.REMOVE, context.getString(R.string.zz_sl_remove));
        removeButton.setTag("sl-remove");
        addView(removeButton);
        // Passes -1 as the source card for the active slot. refreshState enables this button only
        // when that slot holds a card index of 0 or more.
        bindTapAction(removeButton, () -> controller.moveCard(-1, controller.getActiveSlot()));

        cardViews = new CardView[frames.length()];
        hearButtons = new ImageButton[cardViews.length];
        for (int i = 0; i < cardViews.length; i++) {
            cardViews[i] = new CardView(context, false, i);
            cardViews[i].setTag("sl-card:" + i);
            addView(cardViews[i]);
            final int current = i;
            // Tapping a card places it into whichever slot is currently active.
            bindTapAction(cardViews[i], () -> controller.moveCard(current, controller.getActiveSlot()));
            hearButtons[i] = createIconButton(context, ForestActionIcon.ForestAction.HEAR, frames.optJSONObject(i).optString("text"));
            hearButtons[i].setTag("sl-hear:" + i);
            // The 348 and 349 styles shrink the hear icon with 12dp of padding inside a 48dp
            // button.
            if (config.optBoolean("visualStory348") || config.optBoolean("visualStory349")) {
                int padding = dpToPx(12);
                hearButtons[i].setPadding(padding, padding, padding, padding);
            }
            addView(hearButtons[i]);
            bindTapAction(hearButtons[i], () -> controller.previewCard(current));
        }
        // Guided mode counts as sequence mode, so it gets this view too. In other modes
        // feedbackView stays null and showFeedback returns at once.
        if (isSequence()) {
            feedbackView = new TextView(context);
            feedbackView.setTextSize(12);
            feedbackView.setTextColor(context.getColor(R.color.zz_guided_ink));
            feedbackView.setGravity(Gravity.CENTER);
            feedbackView.setMaxLines(2);
            feedbackView.setIncludeFontPadding(false);
            feedbackView.setTag("sequence266-feedback");
            // A polite live region makes accessibility services announce feedback text changes.
            feedbackView.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
            addView(feedbackView);
            // An empty message shows the default prompt, or the controller state key under
            // "ui390".
            showFeedback("");
        }
        // Applies the controller's initial state before the first layout.
        refreshState();
    }

    /**
     * Hit-test order for findTouchedView. It follows registration order and is not changed by
     * bringToFront.
     */
    public final ArrayList<View> touchTargets = new ArrayList<>();
    /**
     * Child under the finger since ACTION_DOWN, or null when no gesture is active.
     */
    public View pressedView;
    public boolean dragging;
    /**
     * INVALID_POINTER_ID (-1) when idle. onTouchEvent ignores move and up events while it is
     * negative.
     */
    public int activePointerId = MotionEvent.INVALID_POINTER_ID;
    // 按下时的摆放状态快照，状态变了就放弃本次触摸
    public String touchSnapshot = "";
    public TextView feedbackView;

    private ImageButton createIconButton(Context context, ForestActionIcon.ForestAction action, String description) {
        // Transparent background with zero padding, so the icon fills the button's laid-out square
        // through FIT_CENTER.
        ImageButton button = new ImageButton(context);
        button.setImageDrawable(new ForestActionIcon(context, action));
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setPadding(0, 0, 0, 0);
        button.setScaleType(ImageView.ScaleType.FIT_CENTER);
        button.setContentDescription(description);
        return button;
    }

    // 登记可触摸的子 view；序列模式下窗口失焦时忽略点击。
    private void bindTapAction(View target, Runnable action) {
        // Every tappable child goes into touchTargets here. That list alone decides what
        // onInterceptTouchEvent claims.
        touchTargets.add(target);
        target.setFocusable(true);
        // The enabled and focus checks repeat here because performClick can also be reached by
        // keyboard focus or accessibility, without passing through findTouchedView.
        target.setOnClickListener(ignored -> {
            if (!target.isEnabled()) return;
            if (isSequence() && !windowFocused) return;
            action.run();
        });
    }

    /**
     * Pushes controller state into the children's visibility, enabled, selected, alpha and
     * descriptions, then requests a redraw. Call it after any controller change.
     */
    public void refreshState() {
        // A pending press is dropped when input is disabled or values() no longer matches the
        // snapshot taken at ACTION_DOWN. This keeps a tap or drop from acting on a board that
        // changed under the finger.
        if (pressedView != null && (!controller.isInteractive() || !touchSnapshot.equals(controller.values().toString()))) {
            cancelPressedTouch();
        }
        boolean playing = controller.isPlaying();
        // In sequence mode the window must also have focus.
        boolean interactive = controller.isInteractive() && (!isSequence() || windowFocused);
        for (CardView slot : slotViews) {
            slot.setVisibility(playing ? View.INVISIBLE : View.VISIBLE);
            slot.setEnabled(interactive);
            // Only the slot whose index equals getActiveSlot() is drawn with the thick selected
            // border.
            slot.setSelected(slot.index == controller.getActiveSlot());
            String label = config.optJSONArray("visualLabels235").optString(slot.index);
            // A negative entry means the slot is empty, so its description ends with the "need
            // cards" string instead of the placed frame's text.
            int placed = controller.values().optInt(slot.index);
            slot.setContentDescription(label + (placed < 0
                    ? getContext().getString(R.string.zz_sl_need_cards)
                    : config.optJSONArray("frames").optJSONObject(placed).optString("text")));
            slot.invalidate();
        }
        boardView.setVisibility(playing ? View.VISIBLE : View.INVISIBLE);
        boardView.invalidate();
        // Kept enabled while playing even if input is otherwise off, so the stop action stays
        // reachable.
        sourceButton.setEnabled(playing || interactive);
        sourceButton.setImageDrawable(new ForestActionIcon(getContext(),
                playing ? ForestActionIcon.ForestAction.STOP : ForestActionIcon.ForestAction.HEAR));
        sourceButton.setContentDescription(getContext().getString(playing ? R.string.zz_sl_stop : R.string.zz_sl_source));
        // Enabled only when the active slot holds a card index of 0 or more.
        removeButton.setEnabled(interactive && controller.values().optInt(controller.getActiveSlot()) >= 0);
        removeButton.setAlpha(removeButton.isEnabled() ? 1f : 0.35f);
        // inActiveSlot checks only kind "invent", but hiding with GONE also needs isInventMode. So
        // an invent config without the 244 or guided flag keeps off-slot cards visible, dimmed to
        // 0.4 and disabled.
        for (int i = 0; i < cardViews.length; i++) {
            // 发明模式下只有属于当前格的图卡可用
            boolean inActiveSlot = !(config.optString("kind").equals("invent")
                    && config.optJSONArray("frames").optJSONObject(i).optInt("slot") != controller.getActiveSlot());
            // Sequence playback hides the cards but keeps their space (INVISIBLE). Invent mode
            // removes off-slot cards (GONE), which the default layout skips when packing columns.
            int visibility = isSequence() && playing ? View.INVISIBLE
                    : isInventMode() && !inActiveSlot ? View.GONE : View.VISIBLE;
            cardViews[i].setVisibility(visibility);
            hearButtons[i].setVisibility(visibility);
            cardViews[i].setEnabled(interactive && inActiveSlot);
            cardViews[i].setAlpha(inActiveSlot ? 1f : 0.4f);
            cardViews[i].setContentDescription(config.optJSONArray("frames").optJSONObject(i).optString("text"));
            cardViews[i].invalidate();
            hearButtons[i].setEnabled(interactive);
            hearButtons[i].setAlpha(interactive ? 1f : 0.35f);
        }
        // While playing, the sequence layouts move the source button into the bottom bar, so a new
        // layout pass is requested.
        if (isSequence()) {
            removeButton.setVisibility(playing ? View.INVISIBLE : View.VISIBLE);
            sourceButton.setEnabled((playing || interactive) && windowFocused);
            requestLayout();
        }
        // Invent layouts show only the active slot's cards, so changing the slot needs a relayout.
        if (isInventMode()) {
            requestLayout();
        }
        if (config.has("ui390") && feedbackView != null) {
            // Joins values, state key and active slot into one key. For example, [0,-1]:k:1
            // becomes [0,2]:k:1 after a placement, which resets the feedback to its default. A key
            // that is unchanged leaves the current message in place.
            String stateKey = controller.values() + ":" + controller.getStateKey() + ":" + controller.getActiveSlot();
            if (!stateKey.equals(lastStateKey)) {
                lastStateKey = stateKey;
                showFeedback("");
            }
        }
        invalidate();
    }

    // 按浮点边界摆放子 view，宽高至少 1px。
    private void layoutChildBounds(View child, float left, float top, float right, float bottom) {
        // Each edge is rounded separately, so a child spanning 10.4 to 20.6 becomes 10 to 21, 11px
        // wide. Neighbours sharing an edge value therefore meet without gaps.
        int l = Math.round(left);
        int t = Math.round(top);
        int r = Math.round(right);
        int b = Math.round(bottom);
        // The 1px minimum means a call with all zeros parks a hidden card as a 1x1 view at the
        // origin.
        int width = Math.max(1, r - l);
        int height = Math.max(1, b - t);
        child.measure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
        );
        child.layout(l, t, l + width, t + height);
    }

    /**
     * Checks run in priority order: narrow, 349, 348, guided, then sequence. Guided must be tested
     * before sequence because isSequence is also true for guided configs. Whatever remains uses
     * the default grid below.
     */
    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (isNarrow()) {
            layoutFullscreen();
            return;
        }
        if (config.optBoolean("visualStory349")) {
            layoutStory349();
            return;
        }
        if (config.optBoolean("visualStory348")) {
            layoutStory348();
            return;
        }
        if (isGuided()) {
            layoutGuided();
            return;
        }
        if (isSequence()) {
            layoutSequence();
            return;
        }
        float width = getWidth();
        int columns = getColumnCount();
        // Slots share the width equally, with half a gap trimmed on each side so neighbours sit
        // one full gap apart.
        float columnWidth = width / slotViews.length;
        for (int i = 0; i < slotViews.length; i++) {
            layoutChildBounds(slotViews[i], columnWidth * i + gap / 2f, 0, columnWidth * (i + 1) - gap / 2f, getSlotHeight());
        }
        // The board covers the slot row only, matching the area the slots leave while hidden
        // during playback.
        layoutChildBounds(boardView, 0, 0, width, getSlotHeight());
        float rowY = getSlotHeight() + gap;
        // The source and remove buttons centre at 36% and 64% of the width. With width 1000 and
        // touchSize 100, source spans 310 to 410 and remove 590 to 690.
        layoutChildBounds(sourceButton, width * .36f - touchSize / 2f, rowY, width * .36f + touchSize / 2f, rowY + touchSize);
        layoutChildBounds(removeButton, width * .64f - touchSize / 2f, rowY, width * .64f + touchSize / 2f, rowY + touchSize);
        rowY += touchSize + gap;
        // Invent mode uses two columns. Otherwise all cards share a single row.
        float cardWidth = width / columns;
        int visibleIndex = 0;
        for (int i = 0; i < cardViews.length; i++) {
            // GONE cards and their hear buttons are parked, and visibleIndex does not advance, so
            // visible cards pack without holes.
            if (cardViews[i].getVisibility() == View.GONE) {
                layoutChildBounds(cardViews[i], 0, 0, 0, 0);
                layoutChildBounds(hearButtons[i], 0, 0, 0, 0);
                continue;
            }
            // With 2 columns, the fourth visible card (visibleIndex 3) lands in column 1 of row 1.
            int column = visibleIndex % columns;
            float rowTop = rowY + (visibleIndex / columns) * getRowHeight();
            float columnRight = cardWidth * (column + 1) - gap / 2f;
            // In compact mode the hear button sits inside the card's column, on the right and
            // vertically centred. Otherwise it sits below the card, one gap down.
            if (isCompact()) {
                layoutChildBounds(cardViews[i], cardWidth * column + gap / 2f, rowTop, columnRight - touchSize, rowTop + getCardHeight());
                layoutChildBounds(hearButtons[i], columnRight - touchSize, rowTop + (getCardHeight() - touchSize) / 2f, columnRight, rowTop + (getCardHeight() + touchSize) / 2f);
            } else {
                layoutChildBounds(cardViews[i], cardWidth * column + gap / 2f, rowTop, columnRight, rowTop + getCardHeight());
                layoutChildBounds(hearButtons[i], cardWidth * (column + .5f) - touchSize / 2f, rowTop + getCardHeight() + gap, cardWidth * (column + .5f) + touchSize / 2f, rowTop + getCardHeight() + gap + touchSize);
            }
            visibleIndex++;
        }
    }

    // 序列模式布局
    public final void layoutSequence() {
        float width = getWidth();
        float slotWidth = width / slotViews.length;
        for (int i = 0; i < slotViews.length; i++) {
            // Slots are 100dp tall, or 82dp when largeFontFactor is 1. The buttons row starts at
            // the same value.
            layoutChildBounds(slotViews[i], slotWidth * i + gap / 2f, 0, slotWidth * (i + 1) - gap / 2f, dpToPx(100f - largeFontFactor() * 18f));
        }
        boolean playing = controller.isPlaying();
        // The board reaches down to 4dp above the bottom bar, covering the area the hidden slots
        // and cards leave during playback.
        layoutChildBounds(boardView, 0, 0, width, getHeight() - getBottomBarHeight() - dpToPx(4));
        float rowY = dpToPx(100f - largeFontFactor() * 18f);
        // While playing, the source (stop) button becomes a 44dp square at the left of the bottom
        // bar. The feedback text then starts at 48dp to clear it.
        layoutChildBounds(sourceButton,
                playing ? 0 : width * .36f - dpToPx(22),
                playing ? getHeight() - getBottomBarHeight() : rowY,
                playing ? dpToPx(44) : width * .36f + dpToPx(22),
                playing ? getHeight() : rowY + dpToPx(44));
        layoutChildBounds(removeButton, width * .64f - dpToPx(22), rowY, width * .64f + dpToPx(22), rowY + dpToPx(44));
        // Every card shares one row, including hidden ones, because this layout does not skip by
        // visibility.
        float cardWidth = width / cardViews.length;
        for (int i = 0; i < cardViews.length; i++) {
            // Cards span 148 to 252dp and hear buttons 252 to 296dp, which matches onMeasure's
            // sequence height. With large fonts these become 130 to 216dp and 216 to 260dp.
            layoutChildBounds(cardViews[i],
                    cardWidth * i + gap / 2f,
                    dpToPx(148f - largeFontFactor() * 18f),
                    cardWidth * (i + 1) - gap / 2f,
                    dpToPx(252f - largeFontFactor() * 36f));
            layoutChildBounds(hearButtons[i],
                    cardWidth * (i + .5f) - dpToPx(22),
                    dpToPx(252f - largeFontFactor() * 36f),
                    cardWidth * (i + .5f) + dpToPx(22),
                    dpToPx(296f - largeFontFactor() * 36f));
        }
        layoutChildBounds(feedbackView, playing ? dpToPx(48) : gap, getHeight() - getBottomBarHeight(), width - gap, getHeight());
    }

    // 引导模式布局
    public final void layoutGuided() {
        float width = getWidth();
        // Slots are 112dp tall (100dp with large fonts). Cards run from 160dp to 280dp, and the
        // hear buttons end at 324dp, the guided height onMeasure uses.
        float slotHeight = dpToPx(112f - largeFontFactor() * 12f);
        float cardTop = dpToPx(160f - largeFontFactor() * 12f);
        float cardBottom = dpToPx(280f - largeFontFactor() * 24f);
        float slotWidth = width / slotViews.length;
        for (int i = 0; i < slotViews.length; i++) {
            layoutChildBounds(slotViews[i], slotWidth * i + gap / 2f, 0, slotWidth * (i + 1) - gap / 2f, slotHeight);
        }
        boolean playing = controller.isPlaying();
        layoutChildBounds(boardView, 0, 0, width, getHeight() - getBottomBarHeight() - dpToPx(4));
        layoutChildBounds(sourceButton,
                playing ? 0 : width * .36f - dpToPx(22),
                playing ? getHeight() - getBottomBarHeight() : slotHeight,
                playing ? dpToPx(44) : width * .36f + dpToPx(22),
                playing ? getHeight() : slotHeight + dpToPx(44));
        layoutChildBounds(removeButton, width * .64f - dpToPx(22), slotHeight, width * .64f + dpToPx(22), slotHeight + dpToPx(44));
        // Counts matching cards first so the width is split only among cards of the active slot in
        // invent mode. Math.max keeps the divisor at least 1 when no card matches.
        int visibleCards = 0;
        for (int i = 0; i < cardViews.length; i++) {
            if (!isInventMode() || config.optJSONArray("frames").optJSONObject(i).optInt("slot") == controller.getActiveSlot()) visibleCards++;
        }
        float cardWidth = width / Math.max(1, visibleCards);
        int column = 0;
        for (int i = 0; i < cardViews.length; i++) {
            // The test matches the counting loop above, so column never exceeds visibleCards.
            if (isInventMode() && config.optJSONArray("frames").optJSONObject(i).optInt("slot") != controller.getActiveSlot()) {
                layoutChildBounds(cardViews[i], 0, 0, 0, 0);
                layoutChildBounds(hearButtons[i], 0, 0, 0, 0);
            } else {
                layoutChildBounds(cardViews[i], cardWidth * column + gap / 2f, cardTop, cardWidth * (column + 1) - gap / 2f, cardBottom);
                layoutChildBounds(hearButtons[i], cardWidth * (column + .5f) - dpToPx(22), cardBottom, cardWidth * (column + .5f) + dpToPx(22), cardBottom + dpToPx(44));
                column++;
            }
        }
        layoutChildBounds(feedbackView, playing ? dpToPx(48) : gap, getHeight() - getBottomBarHeight(), width - gap, getHeight());
    }

    // 348 样式布局
    public final void layoutStory348() {
        // Same arrangement as layoutSequence, but with 48dp buttons and cards from 152 to 248dp.
        // The hear buttons end at 296dp, the 348 height in onMeasure.
        float width = getWidth();
        float slotWidth = width / slotViews.length;
        for (int i = 0; i < slotViews.length; i++) {
            layoutChildBounds(slotViews[i], slotWidth * i + gap / 2f, 0, slotWidth * (i + 1) - gap / 2f, dpToPx(100f - largeFontFactor() * 18f));
        }
        boolean playing = controller.isPlaying();
        layoutChildBounds(boardView, 0, 0, width, getHeight() - getBottomBarHeight() - dpToPx(4));
        float rowY = dpToPx(100f - largeFontFactor() * 18f);
        layoutChildBounds(sourceButton,
                playing ? 0 : width * .36f - dpToPx(24),
                playing ? getHeight() - getBottomBarHeight() : rowY,
                playing ? dpToPx(48) : width * .36f + dpToPx(24),
                playing ? getHeight() : rowY + dpToPx(48));
        layoutChildBounds(removeButton, width * .64f - dpToPx(24), rowY, width * .64f + dpToPx(24), rowY + dpToPx(48));
        float cardWidth = width / cardViews.length;
        for (int i = 0; i < cardViews.length; i++) {
            layoutChildBounds(cardViews[i],
                    cardWidth * i + gap / 2f,
                    dpToPx(152f - largeFontFactor() * 18f),
                    cardWidth * (i + 1) - gap / 2f,
                    dpToPx(248f - largeFontFactor() * 36f));
            layoutChildBounds(hearButtons[i],
                    cardWidth * (i + .5f) - dpToPx(24),
                    dpToPx(248f - largeFontFactor() * 36f),
                    cardWidth * (i + .5f) + dpToPx(24),
                    dpToPx(296f - largeFontFactor() * 36f));
        }
        layoutChildBounds(feedbackView, playing ? dpToPx(52) : gap, getHeight() - getBottomBarHeight(), width - gap, getHeight());
    }

    // 349 样式布局
    public final void layoutStory349() {
        // Same arrangement as layoutGuided, but with 48dp buttons and cards from 164 to 276dp. The
        // taller card bottom leaves room for the 349 captions drawn inside each card.
        float width = getWidth();
        float slotHeight = dpToPx(112f - largeFontFactor() * 12f);
        float cardTop = dpToPx(164f - largeFontFactor() * 12f);
        float cardBottom = dpToPx(276f - largeFontFactor() * 24f);
        float slotWidth = width / slotViews.length;
        for (int i = 0; i < slotViews.length; i++) {
            layoutChildBounds(slotViews[i], slotWidth * i + gap / 2f, 0, slotWidth * (i + 1) - gap / 2f, slotHeight);
        }
        boolean playing = controller.isPlaying();
        layoutChildBounds(boardView, 0, 0, width, getHeight() - getBottomBarHeight() - dpToPx(4));
        layoutChildBounds(sourceButton,
                playing ? 0 : width * .36f - dpToPx(24),
                playing ? getHeight() - getBottomBarHeight() : slotHeight,
                playing ? dpToPx(48) : width * .36f + dpToPx(24),
                playing ? getHeight() : slotHeight + dpToPx(48));
        layoutChildBounds(removeButton, width * .64f - dpToPx(24), slotHeight, width * .64f + dpToPx(24), slotHeight + dpToPx(48));
        int visibleCards = 0;
        for (int i = 0; i < cardViews.length; i++) {
            if (!isInventMode() || config.optJSONArray("frames").optJSONObject(i).optInt("slot") == controller.getActiveSlot()) visibleCards++;
        }
        float cardWidth = width / Math.max(1, visibleCards);
        int column = 0;
        for (int i = 0; i < cardViews.length; i++) {
            if (isInventMode() && config.optJSONArray("frames").optJSONObject(i).optInt("slot") != controller.getActiveSlot()) {
                layoutChildBounds(cardViews[i], 0, 0, 0, 0);
                layoutChildBounds(hearButtons[i], 0, 0, 0, 0);
            } else {
                layoutChildBounds(cardViews[i], cardWidth * column + gap / 2f, cardTop, cardWidth * (column + 1) - gap / 2f, cardBottom);
                layoutChildBounds(hearButtons[i], cardWidth * (column + .5f) - dpToPx(24), cardBottom, cardWidth * (column + .5f) + dpToPx(24), cardBottom + dpToPx(48));
                column++;
            }
        }
        layoutChildBounds(feedbackView, playing ? dpToPx(52) : gap, getHeight() - getBottomBarHeight(), width - gap, getHeight());
    }

    // 窄屏布局：格、按钮与图卡按可用高度分配。
    public final void layoutFullscreen() {
        float width = getWidth();
        float buttonSize = dpToPx(48);
        float bottomBarHeight = getBottomBarHeight();
        // Slots take 48% of the height left after the bottom bar, two 48dp button rows and 4dp. At
        // density 1 with height 800, that is (800-40-96-4)*0.48 = 316.8, so the buttons end at
        // 364.8 and cards span 368.8 to 712.
        float slotAreaHeight = (getHeight() - bottomBarHeight - buttonSize * 2 - dpToPx(4)) * 0.48f;
        float slotRowHeight = slotAreaHeight + buttonSize;
        float cardTop = slotRowHeight + dpToPx(4);
        // Cards stop one button height above the bar so the hear buttons fit beneath them.
        float cardBottom = getHeight() - bottomBarHeight - buttonSize;
        float slotWidth = width / slotViews.length;
        for (int i = 0; i < slotViews.length; i++) {
            layoutChildBounds(slotViews[i],
                    slotWidth * i + gap / 2f,
                    0,
                    slotWidth * (i + 1) - gap / 2f,
                    slotAreaHeight);
        }
        boolean playing = controller.isPlaying();
        layoutChildBounds(boardView, 0, 0, width, getHeight() - bottomBarHeight - dpToPx(4));
        layoutChildBounds(sourceButton,
                playing ? 0 : width * .36f - buttonSize / 2f,
                playing ? getHeight() - bottomBarHeight : slotAreaHeight,
                playing ? buttonSize : width * .36f + buttonSize / 2f,
                playing ? getHeight() : slotRowHeight);
        layoutChildBounds(removeButton,
                width * .64f - buttonSize / 2f,
                slotAreaHeight,
                width * .64f + buttonSize / 2f,
                slotRowHeight);
        int visibleCards = 0;
        for (int i = 0; i < cardViews.length; i++) {
            if (!isInventMode() || config.optJSONArray("frames").optJSONObject(i).optInt("slot") == controller.getActiveSlot()) {
                visibleCards++;
            }
        }
        float cardWidth = width / Math.max(1, visibleCards);
        int column = 0;
        for (int i = 0; i < cardViews.length; i++) {
            if (isInventMode() && config.optJSONArray("frames").optJSONObject(i).optInt("slot") != controller.getActiveSlot()) {
                layoutChildBounds(cardViews[i], 0, 0, 0, 0);
                layoutChildBounds(hearButtons[i], 0, 0, 0, 0);
            } else {
                layoutChildBounds(cardViews[i],
                        cardWidth * column + gap / 2f,
                        cardTop,
                        cardWidth * (column + 1) - gap / 2f,
                        cardBottom);
                layoutChildBounds(hearButtons[i],
                        cardWidth * (column + .5f) - buttonSize / 2f,
                        cardBottom,
                        cardWidth * (column + .5f) + buttonSize / 2f,
                        cardBottom + buttonSize);
                column++;
            }
        }
        layoutChildBounds(feedbackView,
                playing ? buttonSize + dpToPx(4) : gap,
                getHeight() - bottomBarHeight,
                width - gap,
                getHeight());
    }

    /**
     * Applies only to guided, sequence, 348 and 349 configs, when the viewport is under 380dp.
     * With maxWidth unset this is never true.
     */
    public final boolean isNarrow() {
        return maxWidth < dpToPx(380) && (isGuided() || isSequence()
                || config.optBoolean("visualStory348") || config.optBoolean("visualStory349"));
    }

    /**
     * Width always takes the spec size, and height is computed per mode without reading the height
     * spec. visualStory349 has no branch of its own here. It takes the narrow, guided, sequence or
     * default height depending on its other flags.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width;
        int height;
        if (isNarrow()) {
            width = MeasureSpec.getSize(widthMeasureSpec);
            // maxWidth is in pixels, so the height matches the viewport width when that exceeds
            // 240dp. At density 2, a 720px viewport gives 720 rather than 480.
            height = Math.max(dpToPx(240), maxWidth);
        } else if (config.optBoolean("visualStory348")) {
            width = MeasureSpec.getSize(widthMeasureSpec);
            height = dpToPx(296f - largeFontFactor() * 36f) + getBottomBarHeight();
        } else if (isGuided()) {
            width = MeasureSpec.getSize(widthMeasureSpec);
            height = dpToPx(324f - largeFontFactor() * 24f) + getBottomBarHeight();
        } else if (isSequence()) {
            width = MeasureSpec.getSize(widthMeasureSpec);
            height = dpToPx(296f - largeFontFactor() * 36f) + getBottomBarHeight();
        } else {
            // Scale grows the compact card and slot heights with width: width / (7 × touchSize),
            // clamped to 1 to 1.8. With touchSize 48 and width 504 it is 1.5. It must be set
            // before getSlotHeight and getRowHeight run on the next lines.
            scale = Math.max(1f, Math.min(1.8f, MeasureSpec.getSize(widthMeasureSpec) / (touchSize * 7f)));
            width = MeasureSpec.getSize(widthMeasureSpec);
            // Slot row plus button row, two gaps, and one card row per page. In invent mode the
            // page count is the row count of the fullest slot.
            height = Math.round(getSlotHeight() + touchSize + gap * 2 + computePageCount() * getRowHeight());
        }
        setMeasuredDimension(width, height);
    }

    @Override
    public boolean accepts(int viewportWidth) {
        // A width of 0 or less means unknown and is stored as Integer.MAX_VALUE. Returns true only
        // when the stored width changed, and only then requests a relayout.
        int newMaxWidth = viewportWidth > 0 ? viewportWidth : Integer.MAX_VALUE;
        if (newMaxWidth == maxWidth) return false;
        maxWidth = newMaxWidth;
        LayoutRequester.forceLayoutUpTree(this);
        return true;
    }

    @Override
    public void onDetachedFromWindow() {
        // Clears press and hover state and releases the parent's intercept lock before the view
        // leaves the window.
        cancelPressedTouch();
        super.onDetachedFromWindow();
    }

    /**
     * Draws a slot (isSlot), a card (index ≥ 0) or the board (index -1) entirely in onDraw,
     * reading the controller each time. All touch handling stays in the enclosing view.
     */
    public final class CardView extends View {

        /**
         * One paint is reused for every step. Each step that changes style, alpha or path effect
         * sets it back to FILL, 255 or null for the steps after it.
         */
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        public final boolean isSlot;
        public final int index;

        public CardView(Context context, boolean isSlot, int index) {
            super(context);
            this.isSlot = isSlot;
            this.index = index;
        }

        @Override
        public void onDraw(Canvas canvas) {
            float width = getWidth();
            float height = getHeight();
            // Inset between the card edge and its picture, and also the margin for label and
            // caption widths.
            float margin = gap * 0.65f;
            // 格子底部留给标签的高度
            float header = isSlot ? (config.optBoolean("visualStory348") || config.optBoolean("visualStory349")
                    ? dpToPx(16f * Math.max(1f, getResources().getConfiguration().fontScale))
                    : isGuided()
                            ? dpToPx(18)
                            : touchSize * 0.65f) : 0;
            // Fills the paper background first, so every later step draws on top of it.
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(getContext().getColor(R.color.zz_game_paper));
            canvas.drawRoundRect(0, 0, width, height, gap, gap, paint);
            // The board shows the selected card, a slot shows the card in values() at its index,
            // and a card shows itself. For example, slot 2 with values [4,-1,0] shows frame 0.
            int cardIndex = index < 0 ? controller.getSelectedCard() : isSlot ? controller.values().optInt(index) : index;
            // 349 样式的图卡底部留给说明文字
            float borderBottom = config.optBoolean("visualStory349") && !isSlot && cardIndex >= 0
                    ? dpToPx(27f * Math.max(1f, getResources().getConfiguration().fontScale))
                    : header;
            // The bounds check covers an empty slot (negative) and any card index beyond the
            // frames array.
            if (cardIndex >= 0 && cardIndex < frameDrawables.length) {
                Drawable drawable = frameDrawables[cardIndex];
                // Compact mode draws a square picture. For a slot 200×100 with margin 10 and
                // touchSize 40, side = min(200-20-36, 80) = 80, placed at 10,10 and leaving the
                // right strip for the label. Cards centre the square instead.
                if (isCompact()) {
                    float max = Math.min(width - margin * 2f - (isSlot ? touchSize * .9f : 0), height - margin * 2f);
                    float origin = isSlot ? margin : (width - max) / 2f;
                    float top = (height - max) / 2f;
                    drawable.setBounds(Math.round(origin), Math.round(top), Math.round(origin + max), Math.round(top + max));
                    canvas.save();
                    // Clipping keeps the square inside the inset when the card is narrower than it
                    // is tall.
                    canvas.clipRect(margin, margin, width - margin, height - margin);
                    drawable.draw(canvas);
                    canvas.restore();
                } else {
                    // Otherwise the picture stretches to the inset box, minus the bottom strip
                    // kept for the slot label or 349 caption.
                    drawable.setBounds(Math.round(margin), Math.round(margin),
                            Math.round(width - margin), Math.round(height - borderBottom - margin));
                    drawable.draw(canvas);
                }
            } else if (isSlot) {
                float availableHeight = height - borderBottom;
                if (config.has("ui390")) {
                    // 空格：虚线框加十字
                    float frameSize = Math.min(width * .5f, availableHeight * .6f);
                    // The empty-slot frame is at most half the width or 60% of the height above
                    // the label strip, centred in that area.
                    float centerX = width / 2f;
                    float centerY = availableHeight / 2f;
                    paint.setColor(getContext().getColor(R.color.zz_fg_green));
                    paint.setAlpha(90);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(dpToPx(2));
                    // Dashes are 5dp drawn and 4dp skipped. The effect is cleared right after so
                    // later strokes stay solid.
                    paint.setPathEffect(new DashPathEffect(new float[]{dpToPx(5), dpToPx(4)}, 0));
                    canvas.drawRoundRect(centerX - frameSize / 2f, centerY - frameSize / 2f, centerX + frameSize / 2f, centerY + frameSize / 2f, dpToPx(8), dpToPx(8), paint);
                    paint.setPathEffect(null);
                    // The plus sign is stronger on the selected slot.
                    paint.setAlpha(isSelected() ? 220 : 100);
                    paint.setStrokeCap(Paint.Cap.ROUND);
                    float tick = frameSize * .18f;
                    canvas.drawLine(centerX - tick, centerY, centerX + tick, centerY, paint);
                    canvas.drawLine(centerX, centerY - tick, centerX, centerY + tick, paint);
                    paint.setStrokeCap(Paint.Cap.BUTT);
                    paint.setAlpha(255);
                    paint.setStyle(Paint.Style.FILL);
                } else {
                    // 空格：显示格序号
                    paint.setColor(getContext().getColor(R.color.zz_fg_green));
                    // Without "ui390" an empty slot shows its 1-based number, shifted left in
                    // compact mode to stay clear of the label strip.
                    paint.setTextAlign(Paint.Align.CENTER);
                    paint.setTextSize(touchSize * .8f);
                    canvas.drawText(Integer.toString(index + 1), isCompact() ? (width - touchSize * .9f) / 2f : width / 2f, isCompact() ? height / 2f + touchSize * .25f : (height - header) / 2f + touchSize * .25f, paint);
                }
            }
            // 349 样式图卡下方的说明文字
            if (config.optBoolean("visualStory349") && !isSlot && cardIndex >= 0 && cardIndex < frameDrawables.length) {
                JSONArray stepBar = config.optJSONArray("frames").optJSONObject(cardIndex).optJSONArray("caption349");
                if (stepBar != null) {
                    paint.setColor(getContext().getColor(R.color.zz_guided_ink));
                    paint.setTextAlign(Paint.Align.CENTER);
                    float maxTextSize = getResources().getDisplayMetrics().scaledDensity * 10f;
                    for (int ci = 0; ci < stepBar.length(); ci++) {
                        paint.setTextSize(maxTextSize);
                        String stepText = stepBar.optString(ci);
                        float textWidth = paint.measureText(stepText);
                        float maxWidth = width - margin * 2f;
                        if (textWidth > maxWidth) {
                            paint.setTextSize(maxTextSize * maxWidth / textWidth);
                        }
                        canvas.drawText(stepText, width / 2f,
                                height - borderBottom + (borderBottom - dpToPx(4)) / 2f * (ci + 0.5f)
                                        - (paint.ascent() + paint.descent()) / 2f, paint);
                    }
                }
            }
            // Slot labels come from "visualLabels235" at the slot index, so that array must exist
            // for slots to draw.
            if (isSlot) {
                paint.setTextAlign(Paint.Align.CENTER);
                paint.setTextSize(isSequence()
                        ? getResources().getDisplayMetrics().scaledDensity * 12f :
                        getResources().getDimension(R.dimen.zz_game_small_text));
                paint.setColor(getContext().getColor(R.color.zz_guided_ink));
                String label = config.optJSONArray("visualLabels235").optString(index);
                if (isCompact()) {
                    // In compact mode the label shrinks to 0.8 touchSize and centres vertically in
                    // the right-hand strip.
                    float textWidth = touchSize * .8f;
                    float text = paint.measureText(label);
                    if (text > textWidth) paint.setTextSize(paint.getTextSize() * textWidth / text);
                    canvas.drawText(label, width - touchSize * .45f, height / 2f - (paint.ascent() + paint.descent()) / 2f, paint);
                } else {
                    if (isSequence()) {
                        float text = paint.measureText(label);
                        float maxWidth = width - margin * 2f;
                        if (text > maxWidth) {
                            paint.setTextSize(paint.getTextSize() * maxWidth / paint.measureText(label));
                        }
                    }
                    // Elsewhere the baseline sits one margin above the bottom edge, inside the
                    // header strip. In sequence mode the label is scaled to the inset width first.
                    canvas.drawText(label, width / 2f, height - margin, paint);
                }
            }
            // 已摆放的图卡：引导模式显示顺序号，其他模式显示勾
            int position = -1;
            // Scans every slot for this card's index. If the same index appears twice, the last
            // slot wins, and position is 0-based.
            boolean selected = false;
            for (int i = 0; i < controller.values().length(); i++) {
                if (controller.values().optInt(i) == index) {
                    position = i;
                    selected = true;
                }
            }
            // Guided cards show their slot position as a 1-based number on a blue badge. Other
            // placed cards get a green tick. Slots and the board never get a badge.
            if (isGuided() && !isSlot && index >= 0 && selected) {
                paint.setColor(0xff457d98);
                canvas.drawCircle(width - touchSize * .22f, touchSize * .22f, touchSize * .2f, paint);
                paint.setColor(0xffffffff);
                paint.setTextAlign(Paint.Align.CENTER);
                paint.setTextSize(touchSize * .28f);
                canvas.drawText(Integer.toString(position + 1), width - touchSize * .22f, touchSize * .22f - (paint.ascent() + paint.descent()) / 2f, paint);
            } else if (!isSlot && index >= 0 && selected) {
                paint.setColor(getContext().getColor(R.color.zz_fg_green));
                canvas.drawCircle(width - touchSize * .22f, touchSize * .22f, touchSize * .2f, paint);
                paint.setColor(getContext().getColor(R.color.zz_game_paper));
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(touchSize * .045f);
                Path badge = new Path();
                badge.moveTo(width - touchSize * .32f, touchSize * .22f);
                badge.lineTo(width - touchSize * .24f, touchSize * .3f);
                badge.lineTo(width - touchSize * .12f, touchSize * .14f);
                canvas.drawPath(badge, paint);
            }
            // Outlines the slot that would take the dragged card if released now.
            if (this == hoverTarget) {
                paint.setColor(getContext().getColor(R.color.zz_sort_yellow));
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(dpToPx(5));
                canvas.drawRoundRect(dpToPx(4), dpToPx(4), width - dpToPx(4), height - dpToPx(4), gap, gap, paint);
                paint.setStyle(Paint.Style.FILL);
            }
            paint.setStyle(Paint.Style.STROKE);
            // Selected or pressed views get a thick green border, and others a thin edge colour.
            paint.setStrokeWidth(isSelected() || isPressed() ? gap * .45f : gap * .13f);
            paint.setColor(getContext().getColor(isSelected() || isPressed() ? R.color.zz_fg_green : R.color.zz_joy_edge));
            canvas.drawRoundRect(gap * .2f, gap * .2f, width - gap * .2f, height - gap * .2f, gap, gap, paint);
            paint.setStyle(Paint.Style.FILL);
        }
    }

    /**
     * Applies only to the plain default layout, when the viewport is under 440dp. It then switches
     * slot and card heights to their smaller fixed values.
     */
    public final boolean isDefaultWide() {
        return maxWidth < dpToPx(440) && !config.optBoolean("visualStory348") && !config.optBoolean("visualStory349")
                && !isGuided() && !isSequence();
    }

    private boolean isCompact() {
        return config.optBoolean("visualStory244");
    }

    /**
     * With touchSize 48: default-wide gives 67.2, compact at scale 1.5 gives 144, and the standard
     * layout gives 182.4.
     */
    public final float getSlotHeight() {
        if (isDefaultWide()) return touchSize * 1.4f;
        return touchSize * (isCompact() ? scale * 2f : 3.8f);
    }

    public final float getCardHeight() {
        if (isDefaultWide()) return touchSize * 1.5f;
        return touchSize * (isCompact() ? scale * 1.7f : 2.8f);
    }

    /**
     * In non-compact mode touchSize is added for the hear-button row below each card, and two gaps
     * separate the rows.
     */
    public final float getRowHeight() {
        return getCardHeight() + (isCompact() ? 0 : touchSize) + gap * 2;
    }

    public final int getColumnCount() {
        return isInventMode() ? 2 : cardViews.length;
    }

    public final int computePageCount() {
        // Without invent mode all cards fit on one row, so there is a single page.
        if (!isInventMode()) return 1;
        int largest = 0;
        // Finds the slot with the most frames, treating a frame without "slot" as slot 0, then
        // rounds up by columns. Five cards in one slot with 2 columns gives 3 rows.
        for (int slot = 0; slot < slotViews.length; slot++) {
            int count = 0;
            for (int i = 0; i < cardViews.length; i++) {
                if (config.optJSONArray("frames").optJSONObject(i).optInt("slot") == slot) count++;
            }
            largest = Math.max(largest, count);
        }
        return (largest + getColumnCount() - 1) / getColumnCount();
    }

    public final boolean isInventMode() {
        // Needs kind "invent" together with the compact (244) or guided flag.
        return (config.optBoolean("visualStory244") || isGuided()) && config.optString("kind").equals("invent");
    }

    public final boolean isSequence() {
        // Guided configs also count as sequence mode.
        return config.optBoolean("visualSequence266") || isGuided();
    }

    public final boolean isGuided() {
        return config.optBoolean("visualStory302");
    }

    public final int getBottomBarHeight() {
        // 40dp, scaled up but never down by the font scale. A fontScale of 1.3 gives 52dp.
        return dpToPx(40f * Math.max(1f, getResources().getConfiguration().fontScale));
    }

    // 按下时落在可触摸子 view 上就拦截，由本 view 统一处理点击和拖拽。
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Claims only a down event that lands on an enabled, visible target. The children then get
        // a cancel, and the rest of the gesture comes to onTouchEvent.
        return event.getActionMasked() == MotionEvent.ACTION_DOWN && findTouchedView(event.getX(), event.getY()) != null;
    }

    /**
     * Handles one pointer at a time. A small move is a tap that ends in performClick, and a move
     * past touch slop drags a CardView. A drop over a slot becomes moveCard or swapSlots.
     */
    @SuppressLint({"ClickableViewAccessibility"})
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int actionMasked = event.getActionMasked();
        switch (actionMasked) {
            case MotionEvent.ACTION_CANCEL:
            // A second finger or a cancel ends the gesture without any action.
            case MotionEvent.ACTION_POINTER_DOWN:
                cancelPressedTouch();
                return true;
            case MotionEvent.ACTION_DOWN: {
                // Clears any leftover press before a new target is picked.
                cancelPressedTouch();
                pressedView = findTouchedView(event.getX(), event.getY());
                // Returning false when nothing was hit lets the event go to other handlers.
                if (pressedView == null) return false;
                activePointerId = event.getPointerId(0);
                touchStartX = event.getX();
                touchStartY = event.getY();
                // Records placements so the gesture can be dropped if they change before release.
                touchSnapshot = controller.values().toString();
                pressedView.setPressed(true);
                // Stops a scrolling parent from taking over the drag.
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            }
            default:
                break;
        }
        // After a cancel the pointer id is -1, so the rest of that gesture falls through here
        // unhandled.
        if (activePointerId < 0) return false;
        // 换了手指、摆放状态已变或目标不可用时放弃本次触摸
        if (event.getPointerId(0) != activePointerId || !touchSnapshot.equals(controller.values().toString())
                || pressedView == null || !pressedView.isEnabled()) {
            // Each of these changes abandons the gesture and resets press, translation and hover
            // state.
            cancelPressedTouch();
            return true;
        }
        switch (actionMasked) {
            case MotionEvent.ACTION_MOVE: {
                // Once past the slop, dragging stays true until cancelPressedTouch, even if the
                // finger returns near the start.
                if (Math.hypot(event.getX() - touchStartX, event.getY() - touchStartY) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) dragging = true;
                // Only CardViews move. Buttons keep their place and act only as taps.
                if (dragging && pressedView instanceof CardView) {
                    pressedView.setTranslationX(event.getX() - touchStartX);
                    pressedView.setTranslationY(event.getY() - touchStartY);
                    // Moves the child to the top of the drawing order. Hit-testing uses
                    // touchTargets, so it does not change.
                    pressedView.bringToFront();
                    if (config.has("ui390")) updateHoverTarget((CardView) pressedView, event.getX(), event.getY());
                }
                return true;
            }
            case MotionEvent.ACTION_UP: {
                // Copies the state first, because cancelPressedTouch clears it and puts the
                // dragged view back in place.
                View view = pressedView;
                boolean wasDragged = dragging;
                float x = event.getX();
                float y = event.getY();
                cancelPressedTouch();
                // A drop uses the first slot under the finger: a slot's card swaps slots, and a
                // card moves into the slot. A drop outside every slot does nothing but still
                // consumes the event.
                if (wasDragged && view instanceof CardView && controller.isInteractive()) {
                    CardView dragged = (CardView) view;
                    for (CardView targetCard : slotViews) {
                        if (isPointInside(targetCard, x, y)) {
                            if (dragged.isSlot) controller.swapSlots(dragged.index, targetCard.index);
                            else controller.moveCard(dragged.index, targetCard.index);
                            break;
                        }
                    }
                    return true;
                }
                // A tap fires only if the finger lifts inside the pressed view's laid-out bounds.
                if (!wasDragged && isPointInside(view, x, y)) view.performClick();
                return true;
            }
            default:
                return true;
        }
    }

    private View findTouchedView(float x, float y) {
        // In sequence mode nothing is touchable while the window lacks focus.
        if (isSequence() && !windowFocused) return null;
        for (View target : touchTargets) {
            // Returns the first enabled target in registration order, so slots take priority.
            if (target.isEnabled() && isPointInside(target, x, y)) return target;
        }
        return null;
    }

    private boolean isPointInside(View target, float x, float y) {
        // Tests layout bounds in this view's coordinates and ignores translation. Right and bottom
        // edges are excluded, and only VISIBLE views can be hit.
        return target.getVisibility() == View.VISIBLE && x >= target.getLeft() && x < target.getRight() && y >= target.getTop() && y < target.getBottom();
    }

    // 拖拽时高亮可放下的格子
    public final void updateHoverTarget(CardView dragged, float x, float y) {
        // When the dragged view is a slot, its placed card is looked up. An empty slot gives -1
        // and no highlight.
        CardView next = null;
        int sourceSlot = dragged.isSlot ? controller.values().optInt(dragged.index, -1) : dragged.index;
        if (sourceSlot >= 0) {
            for (CardView slot : slotViews) {
                // For invent configs only the slot named by the card's frame is highlighted. Drops
                // in onTouchEvent do not repeat this check.
                if (isPointInside(slot, x, y)
                        && (!config.optString("kind").equals("invent")
                        || config.optJSONArray("frames").optJSONObject(sourceSlot).optInt("slot") == slot.index)) {
                    next = slot;
                    break;
                }
            }
        }
        // Only the old and the new slot are redrawn, and only when the target changes.
        if (next != hoverTarget) {
            if (hoverTarget != null) hoverTarget.invalidate();
            hoverTarget = next;
            if (hoverTarget != null) hoverTarget.invalidate();
        }
    }

    // 大字号（fontScale > 1.2）时返回 1，用于压缩布局
    public final float largeFontFactor() {
        // A fontScale above 1.2 gives 1, and layouts subtract fixed dp amounts times this value.
        return getResources().getConfiguration().fontScale > 1.2f ? 1 : 0;
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // Only sequence mode tracks focus and reapplies enabled states. Any mode cancels a press
        // when focus is lost.
        if (isSequence()) {
            windowFocused = hasWindowFocus;
            refreshState();
        }
        if (!hasWindowFocus) cancelPressedTouch();
    }

    /**
     * Can be called when idle. It then only resets the fields and lets the parent intercept again.
     */
    public void cancelPressedTouch() {
        if (hoverTarget != null) {
            hoverTarget.invalidate();
            hoverTarget = null;
        }
        if (pressedView != null) {
            pressedView.setPressed(false);
            pressedView.setTranslationX(0);
            pressedView.setTranslationY(0);
        }
        pressedView = null;
        activePointerId = MotionEvent.INVALID_POINTER_ID;
        dragging = false;
        if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
    }

    public final int dpToPx(float dp) {
        // Rounds to whole pixels, so each dp value is rounded on its own before use in layouts.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    public void showFeedback(String message) {
        if (feedbackView == null) return;
        // Under "ui390" a real message records the current state key, so the next refreshState
        // with the same state keeps the message showing.
        if (config.has("ui390") && !message.isEmpty()) {
            lastStateKey = controller.values() + ":" + controller.getStateKey() + ":" + controller.getActiveSlot();
        }
        // Under "ui390", an empty message or one of the listed generic strings is replaced by
        // controller.getStateKey(). Otherwise an empty message shows a fixed prompt that differs
        // for guided mode, and any other text is shown as given.
        String displayed = config.has("ui390")
                && (message.isEmpty()
                || message.equals(getContext().getString(R.string.zz_story_placed))
                || message.equals(getContext().getString(R.string.zz_story_removed))
                || message.equals(getContext().getString(R.string.zz_sl_reference_done))
                || message.equals(getContext().getString(R.string.zz_sl_card_done))
                || message.equals(getContext().getString(R.string.zz_sl_need_cards))
                || message.equals(getContext().getString(R.string.zz_sl_independent_movie_done)))
                ? controller.getStateKey()
                : message.isEmpty()
                ? (isGuided() ? "选图卡，编个故事。" : "拖动图卡，摆好故事。")
                : message;
        feedbackView.setText(displayed);
        // The description uses the raw message, or a fixed hint when it is empty, not the text
        // chosen above.
        feedbackView.setContentDescription(message.isEmpty() ? "拖动图卡，或先点位置再点图卡" : message);
    }

}
