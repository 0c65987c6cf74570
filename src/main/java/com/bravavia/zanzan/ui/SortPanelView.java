/*
 * Shows a card-sorting board built from a board JSON: a prompt, a grid of slots, a grid of picture
 * cards, a preview area beside a play/stop button, and a status line. Taps and drags are turned
 * into SortController calls. A slot tap clears that slot, a card tap places the card at the
 * controller's current index, a card dragged onto a slot is placed there, and the button starts or
 * stops playback. After each action refresh() copies the controller's state into enabled and
 * selected flags, content descriptions and status text, and each SlotView draws itself from that
 * same state. accepts() can cap the width, which chooses between the compact and large size sets.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravavia.zanzan.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements IndexCheck so a parent can cap the usable width through accepts; onMeasure uses that
 * cap in its large-layout test.
 */
public final class SortPanelView extends ViewGroup implements IndexCheck {
    /**
     * Every refresh and draw reads its state from this controller. state() must hold a "values"
     * array with one card index per slot, where a negative index means the slot is empty. It must
     * also hold a "heard" flag, which refresh reads.
     */
    public interface SortController {
        JSONObject state();
        void clearSlot(int index);
        boolean placeCard(int card, int slot);
        int getCurrentIndex();
        boolean canRun();
        boolean isListening();
        boolean isPlaying();
        float getProgress();
        void run();
        void stop();
    }
    private final SortController controller;
    private final JSONObject config;
    private final SlotView[] slotViews;
    /**
     * Slots, cards, the preview and the run button are all SlotView. The type given to the
     * constructor (0 slot, 1 card, 2 preview, 3 button) selects how each one draws.
     */
    private final SlotView[] cardViews;
    private final SlotView previewSlot;
    private final SlotView runButton;
    private final TextView promptView;
    private final TextView statusView;
    /**
     * One drawable per entry of the board's cards array, indexed by the same card numbers the
     * controller stores in "values".
     */
    private final Drawable[] cardDrawables;
    private final CachedTextRenderer textRenderer = new CachedTextRenderer();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Set through accepts; Integer.MAX_VALUE means no cap, so only the measured width decides the
     * large layout.
     */
    private int widthLimit = Integer.MAX_VALUE;
    private boolean isLarge;
    /**
     * The column counts and heights below are computed in onMeasure and reused by onLayout and
     * SlotView.onDraw, so they are only valid after a measure pass.
     */
    private int slotColumns;
    private int cardColumns;
    private int promptHeight;
    private int slotRowHeight;
    private int cardRowHeight;
    private int cardLabelHeight;
    private int controlHeight;
    private int statusHeight;
    /**
     * Touch state for one gesture: the child hit on ACTION_DOWN, a snapshot of the controller
     * state at that moment, and the pointer positions at down and now. cancelDrag resets all of
     * it.
     */
    private View pressedView;
    private String stateKeyAtDown;
    private float startX;
    private float startY;
    private float touchX;
    private float touchY;
    /**
     * dragIndex is the card pressed at down, or -1. isDragging turns on only after the pointer
     * passes the touch slop.
     */
    private boolean isDragging;
    private int dragIndex = -1;
    private boolean hasWindowFocus = true;
    /**
     * statusOverride is the short on-screen text and statusDescription the spoken one. An empty
     * override lets refresh show the status derived from the controller.
     */
    private String statusOverride = "";
    private String statusDescription = "";

    /**
     * The board must supply "cards" and "initial" arrays, because their lengths are read directly.
     * The slot count comes from the length of "initial", not from the controller.
     */
    public SortPanelView(Context context, JSONObject board, SortController sortController) {
        super(context);
        config = board;
        controller = sortController;
        setTag("life261-panel");
        // ViewGroup skips onDraw by default; without this the rounded background would not be
        // painted.
        setWillNotDraw(false);
        promptView = createTextView(context, 15);
        promptView.setText(board.optString("displayPrompt", "把图片按先后放好"));
        addView(promptView);
        JSONArray cards = board.optJSONArray("cards");
        cardDrawables = new Drawable[cards.length()];
        cardViews = new SlotView[cardDrawables.length];
        slotViews = new SlotView[board.optJSONArray("initial").length()];
        for (int i = 0; i < cardDrawables.length; i++)
            cardDrawables[i] = new ResourceDrawable(context, cards.optJSONObject(i).optString("picture261"));
        for (int i = 0; i < slotViews.length; i++) {
            final int slot = i;
            slotViews[i] = new SlotView(context, 0, i);
            slotViews[i].setTag("nl-slot:" + i);
            // Slot taps are ignored unless interactive. Clearing the status first lets refresh
            // fall back to the default hint.
            slotViews[i].setOnClickListener(v -> { if (!isInteractive()) return; clearStatus(); controller.clearSlot(slot); refresh(); });
            addView(slotViews[i]);
        }
        for (int i = 0; i < cardViews.length; i++) {
            final int card = i;
            cardViews[i] = new SlotView(context, 1, i);
            cardViews[i].setTag("nl-card:" + i);
            // A tapped card goes to whatever index the controller reports as current; the boolean
            // from placeCard is not used.
            cardViews[i].setOnClickListener(v -> { if (!isInteractive()) return; clearStatus(); controller.placeCard(card, controller.getCurrentIndex()); refresh(); });
            addView(cardViews[i]);
        }
        previewSlot = new SlotView(context, 2, 0);
        // The preview is display-only; making it non-clickable also keeps the ACTION_DOWN hit test
        // in dispatchTouchEvent from selecting it.
        previewSlot.setClickable(false);
        previewSlot.setFocusable(false);
        previewSlot.setTag("life261-preview");
        addView(previewSlot);
        runButton = new SlotView(context, 3, 0);
        runButton.setTag("nl-run");
        // The button checks only window focus, not canRun, so a running playback can still be
        // stopped.
        runButton.setOnClickListener(v -> { if (!hasWindowFocus) return; clearStatus(); if (controller.isPlaying()) controller.stop(); else if (controller.canRun()) controller.run(); refresh(); });
        addView(runButton);
        statusView = createTextView(context, 13);
        statusView.setTag("life261-status");
        // A polite live region makes accessibility services announce status text changes.
        statusView.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        addView(statusView);
        // Sets enabled flags, descriptions and status text before the first measure.
        refresh();
    }

    @Override protected void onMeasure(int widthSpec, int heightSpec) {
        int fullWidth = MeasureSpec.getSize(widthSpec);
        // The large layout needs both the measured width and the width limit to reach 600dp.
        isLarge = fullWidth >= dpToPx(600) && widthLimit >= dpToPx(600);
        promptView.setTextSize(isLarge ? 18 : 15);
        statusView.setTextSize(isLarge ? 16 : 13);
        promptHeight = measureTextHeight(promptView, fullWidth, dpToPx(isLarge ? 48 : 36));
        statusHeight = measureTextHeight(statusView, fullWidth, dpToPx(48));
        // Picks the columns that fit, then rebalances them over the rows needed. Example, compact
        // at density 1 with 5 cards in 320px: min(5, 320/78 = 4) = 4 columns, rows (5+3)/4 = 2,
        // columns (5+1)/2 = 3. The rows then hold 3 and 2 cards instead of 4 and 1.
        cardColumns = Math.max(1, Math.min(cardViews.length, fullWidth / dpToPx(isLarge ? 124 : 78)));
        int cardRows = (cardViews.length + cardColumns - 1) / cardColumns;
        // Spread the items evenly over the rows that are needed.
        cardColumns = (cardViews.length + cardRows - 1) / cardRows;
        // The same balancing is used for slots, with a 64dp minimum cell width in the compact
        // layout.
        slotColumns = Math.max(1, Math.min(slotViews.length, fullWidth / dpToPx(isLarge ? 124 : 64)));
        int slotRows = (slotViews.length + slotColumns - 1) / slotColumns;
        slotColumns = (slotViews.length + slotRows - 1) / slotRows;
        configurePaint();
        cardLabelHeight = 0;
        // Finds the tallest wrapped card label at the card column width minus 12dp of padding.
        // Every card row uses this height so the labels line up.
        for (int i = 0; i < cardViews.length; i++) cardLabelHeight = Math.max(cardLabelHeight, textRenderer.measureHeight(cardLabel(i), fullWidth / cardColumns - dpToPx(12), paint));
        slotRowHeight = dpToPx(isLarge ? 148 : 76);
        // Card rows grow past their minimum when labels wrap. Example, compact at density 1 with a
        // 30px label: max(88, 52 + 30 + 20 = 102) = 102px.
        cardRowHeight = Math.max(dpToPx(isLarge ? 176 : 88), dpToPx(isLarge ? 112 : 52) + cardLabelHeight + dpToPx(20));
        controlHeight = dpToPx(isLarge ? 140 : 80);
        for (SlotView slot : slotViews) measureExactly(slot, fullWidth / slotColumns, slotRowHeight);
        for (SlotView card : cardViews) measureExactly(card, fullWidth / cardColumns, cardRowHeight);
        int buttonWidth = dpToPx(isLarge ? 96 : 62);
        // The preview takes all the width left beside the fixed-width button.
        measureExactly(previewSlot, fullWidth - buttonWidth, controlHeight);
        measureExactly(runButton, buttonWidth, controlHeight);
        // The height sum, including the 8dp gap between slots and cards, must match the order and
        // spacing onLayout stacks the children in.
        setMeasuredDimension(fullWidth, promptHeight + slotRows * slotRowHeight + dpToPx(8) + cardRows * cardRowHeight + controlHeight + statusHeight);
    }

    /**
     * A non-positive width means no limit. It returns false when the limit is unchanged. Otherwise
     * it stores the limit, passes this view to LayoutRequester.forceLayoutUpTree and returns true.
     */
    @Override public boolean accepts(int width) {
        width = width <= 0 ? Integer.MAX_VALUE : width;
        if (width == widthLimit) return false;
        widthLimit = width;
        LayoutRequester.forceLayoutUpTree(this);
        return true;
    }

    @Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int fullWidth = getWidth(), top = 0; promptView.layout(0, top, fullWidth, top += promptHeight);
        // Each row is centred using its own item count, so a short last row sits in the middle.
        // Example: 5 slots, 3 columns, width 300. Each cell is 100 wide, and row 1 has 2 items
        // offset by (300 − 200)/2 = 50, so they sit at 50 and 150.
        for (int i = 0; i < slotViews.length; i++) { int row = i / slotColumns, columns = Math.min(slotColumns, slotViews.length - row * slotColumns), width = fullWidth / slotColumns, left = (fullWidth - columns * width) / 2 + i % slotColumns * width; slotViews[i].layout(left, top + row * slotRowHeight, left + width, top + (row + 1) * slotRowHeight); }
        top += (slotViews.length + slotColumns - 1) / slotColumns * slotRowHeight + dpToPx(8);
        for (int i = 0; i < cardViews.length; i++) { int row = i / cardColumns, columns = Math.min(cardColumns, cardViews.length - row * cardColumns), width = fullWidth / cardColumns, left = (fullWidth - columns * width) / 2 + i % cardColumns * width; cardViews[i].layout(left, top + row * cardRowHeight, left + width, top + (row + 1) * cardRowHeight); }
        top += (cardViews.length + cardColumns - 1) / cardColumns * cardRowHeight;
        // The button takes the remainder of the row, so integer rounding in the preview width
        // leaves no gap at the right edge.
        previewSlot.layout(0, top, previewSlot.getMeasuredWidth(), top + controlHeight);
        runButton.layout(previewSlot.getMeasuredWidth(), top, fullWidth, top + controlHeight);
        // Java evaluates arguments left to right, so top is advanced past the controls before the
        // status view's bottom is computed.
        statusView.layout(0, top += controlHeight, fullWidth, top + statusHeight);
    }

    @Override protected void onDraw(Canvas canvas) {
        paint.setColor(0xfffff8e4); paint.setStyle(Paint.Style.FILL);
        canvas.drawRoundRect(0, 0, getWidth(), getHeight(), dpToPx(16), dpToPx(16), paint);
    }

    /**
     * The dragged card is drawn after the children so it floats above them, centred on the finger
     * at 72dp.
     */
    @Override protected void dispatchDraw(Canvas canvas) { super.dispatchDraw(canvas); if (isDragging && dragIndex >= 0) drawCardPicture(canvas, dragIndex, touchX, touchY, dpToPx(72)); }

    /**
     * All touch handling happens here rather than in the children; they only get setPressed and
     * performClick from this method.
     */
    @Override public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        float x = event.getX(), y = event.getY();
        // A second pointer, a cancel, or loss of window focus aborts the gesture but still
        // consumes the event.
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_POINTER_DOWN || event.getPointerCount() != 1 || !hasWindowFocus) { cancelDrag(); return true; }
        if (action == MotionEvent.ACTION_DOWN) {
            cancelDrag();
            // Every child is tested, so when clickable children overlap, the last one added wins.
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child.isClickable() && isPointInside(child, x, y)) pressedView = child;
            }
            // Returning false on ACTION_DOWN means no further events of this gesture are delivered
            // to this view.
            if (pressedView == null) return false;
            pressedView.setPressed(true);
            startX = touchX = x; startY = touchY = y;
            stateKeyAtDown = stateKey();
            for (int i = 0; i < cardViews.length; i++) if (pressedView == cardViews[i]) dragIndex = i;
            return true;
        }
        // If the current index or state JSON changed since down, or interaction is now off, the
        // press is dropped. The run button is exempt from the interaction check so it can still
        // stop playback.
        if (pressedView != null && (!stateKey().equals(stateKeyAtDown) || (!isInteractive() && pressedView != runButton))) { cancelDrag(); return true; }
        if (action == MotionEvent.ACTION_MOVE) {
            // Past the slop, a card press becomes a drag and any other press is cancelled, so a
            // moved press never clicks.
            if (Math.hypot(x - startX, y - startY) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                // Stops scrolling ancestors from intercepting the rest of the drag.
                if (dragIndex >= 0) { isDragging = true; if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true); } else cancelDrag();
            }
            touchX = x; touchY = y; invalidate(); return true;
        }
        if (action == MotionEvent.ACTION_UP) {
            // Copies the gesture fields before cancelDrag resets them.
            View view = pressedView; int card = dragIndex; boolean drag = isDragging;
            boolean tap = isPointInside(view, x, y) && Math.hypot(x - startX, y - startY) <= ViewConfiguration.get(getContext()).getScaledTouchSlop();
            cancelDrag();
            // A drop outside every slot, or while not interactive, does nothing but is still
            // consumed, and no click follows a drag.
            if (drag && isInteractive()) {
                // isPointInside ignores disabled views, so disabled slots never receive a drop.
                for (int i = 0; i < slotViews.length; i++) if (isPointInside(slotViews[i], x, y)) {
                    clearStatus(); controller.placeCard(card, i); refresh(); return true;
                }
                return true;
            }
            // A tap must end inside the pressed view and within the slop; performClick runs the
            // same listener that accessibility clicks use.
            if (tap) view.performClick();
            return true;
        }
        // Later events are consumed only while a press is active.
        return pressedView != null;
    }

    /**
     * Works when no gesture is active. It always releases the parent's intercept block and redraws
     * to remove the floating card.
     */
    public void cancelDrag() {
        if (pressedView != null) pressedView.setPressed(false);
        pressedView = null; stateKeyAtDown = null; isDragging = false; dragIndex = -1;
        if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
        invalidate();
    }
    public boolean isInteractive() { return hasWindowFocus && controller.canRun(); }
    /**
     * Losing focus cancels any gesture and stops playback; refresh then disables the controls
     * because isInteractive now fails.
     */
    @Override public void onWindowFocusChanged(boolean focused) { super.onWindowFocusChanged(focused); hasWindowFocus = focused; cancelDrag(); if (!focused && controller.isPlaying()) controller.stop(); refresh(); }
    @Override protected void onDetachedFromWindow() { cancelDrag(); super.onDetachedFromWindow(); }

    /**
     * Joins the current index with the full state JSON text, so any change to either makes the key
     * differ from the one saved at down.
     */
    private String stateKey() { return controller.getCurrentIndex() + ":" + controller.state().toString(); }
    /**
     * Compares against the child's left and top, which are in this view's coordinates, the same as
     * the event coordinates.
     */
    private static boolean isPointInside(View view, float x, float y) { return view != null && view.isEnabled() && x >= view.getLeft() && x < view.getRight() && y >= view.getTop() && y < view.getBottom(); }
    /**
     * Recognised messages get a shorter on-screen text while the full message is kept as the
     * spoken description. An unknown message is used for both.
     */
    void showStatus(String message) {
        statusDescription = message;
        // Known messages get a shorter on-screen text; the full message stays as the description.
        statusOverride = message.equals(getContext().getString(R.string.zz_workshop_complete)) ? "排好啦！"
                : message.equals(getContext().getString(R.string.zz_workshop_round_ok)) ? "排好了，看看下一轮"
                : message.equals(getContext().getString(R.string.zz_sort_unsaved)) ? "没保存好，再试一次"
                : message.equals(getContext().getString(R.string.zz_nl_retry)) ? "听一听变化，再检查顺序"
                : message.equals(getContext().getString(R.string.zz_nl_hear_source)) ? "先点喇叭，听听它怎样长大"
                : message.equals(getContext().getString(R.string.zz_nl_run_first)) ? "点播放，看看自己排的顺序"
                : message.equals(getContext().getString(R.string.zz_nl_fill)) ? "每个空位都放一张图片"
                : message.equals(getContext().getString(R.string.zz_nl_run_done)) ? "看完啦，检查后点选好了"
                : message.equals(getContext().getString(R.string.zz_nl_heard)) ? "听完啦，把图片排好吧"
                : message;
        refresh();
    }
    /**
     * Does not refresh; every caller refreshes after its own controller call.
     */
    void clearStatus() { statusOverride = ""; statusDescription = ""; }
    void refresh() {
        // The state must contain "values"; a missing array would fail on the first optInt.
        JSONArray state = controller.state().optJSONArray("values");
        // During playback the slot being played is selected; otherwise the controller's current
        // index is selected.
        for (int i = 0; i < slotViews.length; i++) { View v = slotViews[i]; v.setEnabled(isInteractive()); v.setSelected(controller.isPlaying() ? i == getPlayingIndex() : i == controller.getCurrentIndex()); v.setContentDescription("第" + (i + 1) + "步，" + cardLabel(state.optInt(i)) + "，点击选择这个位置"); v.invalidate(); }
        for (int i = 0; i < cardViews.length; i++) { cardViews[i].setEnabled(isInteractive()); cardViews[i].setContentDescription("放入" + cardLabel(i) + "，到第" + (controller.getCurrentIndex() + 1) + "步"); cardViews[i].invalidate(); }
        // Stays enabled while playing even if canRun is false, so playback can be stopped.
        runButton.setEnabled(hasWindowFocus && (controller.canRun() || controller.isPlaying()));
        runButton.setContentDescription(controller.isListening() ? getContext().getString(R.string.zz_forest_nature_stop_voice) : controller.isPlaying() ? "停止回放" : "播放我排的顺序");
        runButton.invalidate();
        previewSlot.invalidate();
        int propertyStep = getPlayingIndex();
        previewSlot.setContentDescription(propertyStep < 0 ? "回放区域，排好后点播放" : "回放第" + (propertyStep + 1) + "步，" + cardLabel(state.optInt(propertyStep)));
        String status = controller.isListening() ? getContext().getString(R.string.zz_forest_nature_listening) : controller.isPlaying() ? "正在回放你排的顺序"
                : !controller.state().optBoolean("heard") ? "先点喇叭，听听它怎样长大" : "点空位，再点图片；也可以拖过去";
        // The playback status always takes precedence over a shown message.
        if (controller.isPlaying() || statusOverride.isEmpty()) {
            // Text is set only when it differs, so an unchanged status does not reset the
            // TextView.
            if (!TextUtils.equals(statusView.getText(), status)) statusView.setText(status);
            statusView.setContentDescription(status);
        } else {
            if (!TextUtils.equals(statusView.getText(), statusOverride)) statusView.setText(statusOverride);
            statusView.setContentDescription(statusDescription);
        }
        invalidate();
    }

    /**
     * Draws from controller state on every pass, so invalidation alone shows state changes. It
     * shares the outer paint, whose style and colour each branch resets.
     */
    private final class SlotView extends View {
        private final int type;
        private final int position;
        SlotView(Context context, int type, int position) { super(context); this.type = type; this.position = position; setFocusable(true); setClickable(true); }
        @Override protected void onDraw(Canvas canvas) {
            float width = getWidth(), height = getHeight();
            paint.setStyle(Paint.Style.FILL); paint.setColor(isSelected() ? 0xffd7e8c7 : 0xfff6ecd3);
            canvas.drawRoundRect(dpToPx(3), dpToPx(3), width - dpToPx(3), height - dpToPx(3), dpToPx(12), dpToPx(12), paint);
            if (isSelected() || isPressed() || isFocused()) { paint.setColor(0xff4e7955); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dpToPx(2)); canvas.drawRoundRect(dpToPx(3), dpToPx(3), width - dpToPx(3), height - dpToPx(3), dpToPx(12), dpToPx(12), paint); paint.setStyle(Paint.Style.FILL); }
            // Restores the text font, size, centring and ink colour after the outline changed the
            // style and colour.
            configurePaint();
            if (type == 0) {
                int card = controller.state().optJSONArray("values").optInt(position);
                // Leaves room under the picture for the step number; the picture is a square
                // limited by both width and height.
                float imageBottom = height - dpToPx(isLarge ? 38 : 30), imageSize = Math.min(width - dpToPx(12), imageBottom);
                drawCardPicture(canvas, card, width / 2, dpToPx(6) + imageBottom / 2, imageSize);
                // An empty slot gets a plus sign drawn in the current ink colour.
                if (card < 0) { paint.setStrokeWidth(dpToPx(2)); float y = height * 0.39f; canvas.drawLine(width / 2 - dpToPx(6), y, width / 2 + dpToPx(6), y, paint); canvas.drawLine(width / 2, y - dpToPx(6), width / 2, y + dpToPx(6), paint); }
                canvas.drawText(String.valueOf(position + 1), width / 2, height - dpToPx(10), paint);
            } else if (type == 1) {
                // The picture area ends above the shared label height plus 20dp, so cards with
                // short labels keep their pictures aligned with the others.
                float imageBottom = height - cardLabelHeight - dpToPx(20), imageSize = Math.min(width - dpToPx(12), imageBottom);
                drawCardPicture(canvas, position, width / 2, dpToPx(6) + imageBottom / 2, imageSize);
                textRenderer.drawText(canvas, cardLabel(position), paint, dpToPx(6), height - cardLabelHeight - dpToPx(8), width - dpToPx(12));
            } else if (type == 2) {
                int playing = getPlayingIndex();
                if (playing >= 0) { drawCardPicture(canvas, controller.state().optJSONArray("values").optInt(playing), width * 0.3f, height / 2, Math.min(height - dpToPx(12), width * 0.4f)); canvas.drawText("第" + (playing + 1) + "步", width * 0.73f, height * 0.43f, paint); canvas.drawText("图示回放", width * 0.73f, height * 0.75f, paint); }
                else { String hint = controller.isListening() ? getContext().getString(R.string.zz_forest_nature_listen_then_sort) : "排好后，播放看看"; textRenderer.drawText(canvas, hint, paint, dpToPx(8), (height - textRenderer.measureHeight(hint, width - dpToPx(16), paint)) / 2, width - dpToPx(16)); }
            } else {
                // Shows a square stop icon while playing and a triangle otherwise, greyed when the
                // button is disabled.
                float cx = width / 2, cy = height * 0.36f;
                paint.setColor(isEnabled() ? 0xff397557 : 0xffa5ad91);
                if (controller.isPlaying()) canvas.drawRoundRect(cx - dpToPx(9), cy - dpToPx(9), cx + dpToPx(9), cy + dpToPx(9), dpToPx(2), dpToPx(2), paint);
                else { Path path = new Path(); path.moveTo(cx - dpToPx(7), cy - dpToPx(12)); path.lineTo(cx + dpToPx(12), cy); path.lineTo(cx - dpToPx(7), cy + dpToPx(12)); path.close(); canvas.drawPath(path, paint); }
                canvas.drawText(controller.isPlaying() ? "停止" : "播放", cx, height - dpToPx(14), paint);
            }
        }
    }

    /**
     * The size is the full box edge; it is halved to a half-extent and multiplied by the card's
     * displayScale. Example: size 72 at scale 1 gives bounds 72px wide, and at scale 0.5 gives
     * 36px.
     */
    private void drawCardPicture(Canvas canvas, int card, float centerX, float centerY, float size) {
        if (card < 0) return;
        size *= cardScale(card) / 2;
        Drawable drawable = cardDrawables[card];
        drawable.setBounds(Math.round(centerX - size), Math.round(centerY - size), Math.round(centerX + size), Math.round(centerY + size));
        drawable.draw(canvas);
    }
    /**
     * Maps progress from 0 to 1 onto a slot. Example with 4 slots: 0.6 gives 2, and 1.0 gives 4,
     * which is clamped to 3. Listening or negative progress gives -1.
     */
    private int getPlayingIndex() { return controller.isListening() || controller.getProgress() < 0 ? -1 : Math.min(slotViews.length - 1, (int) (controller.getProgress() * slotViews.length)); }
    /**
     * Text size is 12 or 16 scaled by scaledDensity, so it follows the user's font scale.
     */
    private void configurePaint() { paint.setTypeface(androidx.core.content.res.ResourcesCompat.getFont(getContext(), R.font.zz_misans_medium)); paint.setTextSize((isLarge ? 16 : 12) * getResources().getDisplayMetrics().scaledDensity); paint.setTextAlign(Paint.Align.CENTER); paint.setColor(0xff3d5847); }
    /**
     * The width is kept at least 1, since a narrow layout can divide down to zero.
     */
    private static void measureExactly(View view, int width, int height) { view.measure(MeasureSpec.makeMeasureSpec(Math.max(1, width), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)); }
    /**
     * Lifts the two-line cap from createTextView, measures the height the text needs, raises it to
     * the minimum, then re-measures exactly at that height.
     */
    private int measureTextHeight(TextView view, int width, int minimum) { view.setMaxLines(Integer.MAX_VALUE); view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)); int height = Math.max(minimum, view.getMeasuredHeight()); measureExactly(view, width, height); return height; }
    private TextView createTextView(Context context, int size) { TextView view = new TextView(context); view.setTypeface(androidx.core.content.res.ResourcesCompat.getFont(context, R.font.zz_misans_medium)); view.setTextSize(size); view.setTextColor(context.getColor(R.color.zz_game_ink)); view.setGravity(Gravity.CENTER); view.setMaxLines(2); view.setIncludeFontPadding(false); view.setBackgroundColor(Color.TRANSPARENT); return view; }
    private int dpToPx(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    /**
     * A negative card yields the fixed empty-slot label rather than reading the cards array.
     */
    private String cardLabel(int card) { return card < 0 ? "空位" : config.optJSONArray("cards").optJSONObject(card).optString("label"); }
    /**
     * Scale defaults to 1 when the card has no displayScale.
     */
    private float cardScale(int card) { return (float) config.optJSONArray("cards").optJSONObject(card).optDouble("displayScale", 1); }
}
