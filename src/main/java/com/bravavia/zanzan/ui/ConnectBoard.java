/*
 * Builds a picture-sorting board as one custom ViewGroup, stacking a prompt, a rule button, a row
 * of bins, a grid of cards, an action row and a hint line. The config JSON supplies the bins,
 * cards, pictures and speech texts, while the ClassifyHost bridge owns the game state. Every click
 * or drop calls a bridge method and then refresh(), which reads the "values" array from
 * bridge.state() to update enabled state, selection, labels and spoken descriptions. onMeasure
 * computes shared row heights that onLayout stacks from the top. dispatchTouchEvent handles all
 * touches itself, turning a moved card press into a drag that is drawn over the children and
 * dropped on a bin.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravavia.zanzan.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Its accepts(int) from IndexCheck records a width limit, and that limit feeds the roomy layout
 * decision in onMeasure.
 */
public final class ConnectBoard extends ViewGroup implements IndexCheck {
    public final JSONObject config;
    public final ClassifyHost bridge;
    public final TextView prompt;
    public final Drawable heroPicture;
    public final ClassifyButton sourceButton;
    public final ClassifyButton[] binButtons;
    public final ClassifyButton[] cardButtons;
    public final Drawable[] cardPictures;
    public final ClassifyButton hearButton;
    public final ClassifyButton runButton;
    public final ClassifyButton removeButton;

    public final TextView dragHint;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    /**
     * The only child that gets pressed state and a replayed click during a gesture; null while no
     * gesture is tracked.
     */
    public View pressedChild;
    /**
     * Index of the pressed card button, or -1 when the press is not on a card; dragging turns true
     * only after movement passes the touch slop.
     */
    public int dragIndex = -1;
    public boolean dragging;
    /**
     * Gates every click handler and touch event; while false, dispatchTouchEvent drops each event.
     */
    public boolean windowFocused = true;
    // Snapshot of the board state taken on touch down; a change cancels the gesture.
    public String touchState;
    /**
     * Down point for slop tests and last finger point where the dragged picture is drawn, in this
     * view's coordinates.
     */
    public float downX, downY, lastX, lastY;

    /**
     * Set through accepts(); Integer.MAX_VALUE means no limit, and roomy needs at least 540dp
     * here.
     */
    public int maxWidth = Integer.MAX_VALUE;
    public boolean roomy;
    /**
     * Card grid column count, recomputed on every measure pass and read by onLayout.
     */
    public int columns = 2;
    /**
     * Row heights computed in onMeasure and reused by onLayout, so both must stack the same rows
     * in the same order.
     */
    public int sourceHeight;
    public int basketHeight;
    public int cardHeight;
    public int actionHeight;

    /**
     * Text shown in dragHint, where empty means the default hint; messageKey keeps the raw value
     * given to setMessage for the spoken description.
     */
    public String message = "";
    public String messageKey = "";

    /**
     * A card index below zero means no card, and refresh treats a negative entry in state().values
     * as a card that is in no bin.
     */
    public interface ClassifyHost {
        boolean moveCard(int card, int sort);

        boolean selectCard(int card);

        void speakCard();

        void run();

        void stop();

        void source();

        boolean canPlay();

        boolean isPlaying();

        float progress();

        JSONObject state();

        int currentCard();
    }

    /**
     * config must hold "bins" and a non-empty "cards" array, since card 0 supplies the hero
     * picture and both arrays are read without null checks.
     */
    public ConnectBoard(Context context, JSONObject config, ClassifyHost bridge) {
        super(context);
        this.config = config;
        this.bridge = bridge;
        setTag("classify263-panel");
        // ViewGroups skip onDraw unless this is cleared, and onDraw paints the rounded background.
        setWillNotDraw(false);
        prompt = createTextView(context, 14);
        String zzPrompt = config.optString("prompt");
        // The visible prompt shows the short brief text, while accessibility services read the
        // full prompt.
        prompt.setText(config.optString("brief263"));
        prompt.setContentDescription(zzPrompt);
        addView(prompt);
        heroPicture = new ResourceDrawable(context, config.optJSONArray("cards").optJSONObject(0).optString("picture263"));
        sourceButton = new ClassifyButton(context, 4, 0);
        sourceButton.setTag("bi-source");
        // Checks only window focus, not canPlay, so the same button stops playback while it runs.
        sourceButton.setOnClickListener(view -> {
            if (windowFocused) {
                clearMessage();
                if (bridge.isPlaying()) bridge.stop();
                else if (bridge.canPlay()) bridge.source();
                refresh();
            }
        });
        addView(sourceButton);
        binButtons = new ClassifyButton[config.optJSONArray("bins").length()];
        for (int index = 0; index < binButtons.length; index++) {
            binButtons[index] = new ClassifyButton(context, 0, index);
            binButtons[index].setTag("bi-dest:" + index);
            // Copied into a final local so each listener keeps its own bin index.
            final int bin = index;
            binButtons[index].setOnClickListener(view -> {
                if (canOperate()) {
                    clearMessage();
                    // Moves the currently selected card; when no card is selected the bridge
                    // receives a negative card and decides the outcome.
                    bridge.moveCard(bridge.currentCard(), bin);
                    refresh();
                }
            });
            addView(binButtons[index]);
        }
        JSONArray cards = config.optJSONArray("cards");
        cardButtons = new ClassifyButton[cards.length()];
        cardPictures = new Drawable[cards.length()];
        for (int index = 0; index < cardButtons.length; index++) {
            cardPictures[index] = new ResourceDrawable(context, cards.optJSONObject(index).optString("picture263"));
            cardButtons[index] = new ClassifyButton(context, 1, index);
            cardButtons[index].setTag("bi-card:" + index);
            final int card = index;
            cardButtons[index].setOnClickListener(view -> {
                if (canOperate()) {
                    clearMessage();
                    bridge.selectCard(card);
                    refresh();
                }
            });
            addView(cardButtons[index]);
        }
        hearButton = new ClassifyButton(context, 2, 0);
        hearButton.setTag("bi-hear");
        hearButton.setOnClickListener(view -> {
            if (canOperate()) {
                clearMessage();
                bridge.speakCard();
                refresh();
            }
        });
        addView(hearButton);
        runButton = new ClassifyButton(context, 3, 0);
        runButton.setTag("bi-run");
        runButton.setOnClickListener(view -> {
            if (windowFocused) {
                clearMessage();
                if (bridge.isPlaying()) bridge.stop();
                else if (bridge.canPlay()) bridge.run();
                refresh();
            }
        });
        addView(runButton);
        removeButton = new ClassifyButton(context, 5, 0);
        removeButton.setTag("bi-remove");
        removeButton.setOnClickListener(view -> {
            if (canOperate()) {
                clearMessage();
                // Passing -1 as the sort takes the selected card out of its bin, which refresh
                // then reports as ungrouped.
                bridge.moveCard(bridge.currentCard(), -1);
                refresh();
            }
        });
        addView(removeButton);
        dragHint = createTextView(context, 12);
        dragHint.setTag("bi-drag");
        // A polite live region makes screen readers announce changes to the hint text.
        dragHint.setAccessibilityLiveRegion(ACCESSIBILITY_LIVE_REGION_POLITE);
        addView(dragHint);
        // Sets enabled states, descriptions, labels and the hint before the first measure pass.
        refresh();
    }

    /**
     * Reads the value stored by the latest onMeasure; ClassifyButton uses it for sizing, placement
     * and drawing.
     */
    public static boolean isRoomy(ConnectBoard board) {
        return board.roomy;
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        prompt.layout(0, 0, width, prompt.getMeasuredHeight());
        int y = prompt.getMeasuredHeight();
        sourceButton.layout(0, y, width, y + sourceHeight);
        y += sourceHeight;
        for (int index = 0; index < binButtons.length; index++) {
            // Proportional integer split so rounding never leaves a gap: width 1000 with 3 bins
            // gives 0–333, 333–666 and 666–1000.
            int rangeLeft = width * index / binButtons.length;
            int rangeRight = width * (index + 1) / binButtons.length;
            binButtons[index].layout(rangeLeft, y, rangeRight, y + basketHeight);
        }
        y += basketHeight;
        for (int index = 0; index < cardButtons.length; index++) {
            int column = index % columns;
            int row = index / columns;
            // Floor division can leave a few pixels unused at the right, e.g. width 1001 with 2
            // columns gives two 500-pixel columns.
            int columnWidth = width / columns;
            int rangeLeft = column * columnWidth;
            int rangeRight = rangeLeft + columnWidth;
            cardButtons[index].layout(
                rangeLeft,
                y + row * cardHeight,
                rangeRight,
                y + (row + 1) * cardHeight
            );
        }
        // Ceiling division gives the row count: 5 cards in 2 columns take 3 rows.
        y += ((cardButtons.length + columns - 1) / columns) * cardHeight;
        // With pictureOnly the run button is skipped, and refresh marks it GONE, so the other two
        // actions split the row in halves.
        View[] actions = config.optBoolean("pictureOnly")
            ? new View[]{hearButton, removeButton}
            : new View[]{hearButton, runButton, removeButton};
        for (int index = 0; index < actions.length; index++) {
            actions[index].layout(
                width * index / actions.length,
                y,
                width * (index + 1) / actions.length,
                y + actionHeight
            );
        }
        y += actionHeight;
        dragHint.layout(0, y, width, y + dragHint.getMeasuredHeight());
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Roomy needs both a measured width of at least 600dp and an accepted limit of at least
        // 540dp.
        roomy = width >= dp(600) && maxWidth >= dp(540);
        // Wide boards use up to 4 columns but never more than the card count, so 3 cards on a wide
        // board give 3 columns.
        columns = width >= dp(600) ? Math.min(4, cardButtons.length) : 2;
        measureText(prompt, width, dp(44));
        measureText(dragHint, width, dp(32));
        // measureHeight also sizes the label for this width; the exact measure that follows fixes
        // the button's own size.
        sourceHeight = sourceButton.measureHeight(width);
        measureExactly(sourceButton, width, sourceHeight);
        // Starts at the dimension resource minimum and grows to the tallest bin, so every bin
        // shares one height.
        basketHeight = getResources().getDimensionPixelSize(roomy ? R.dimen.zz_classify_basket_roomy : R.dimen.zz_classify_basket_compact);
        for (ClassifyButton item : binButtons) {
            basketHeight = Math.max(basketHeight, item.measureHeight(width / binButtons.length));
        }
        for (ClassifyButton item : binButtons) measureExactly(item, width / binButtons.length, basketHeight);
        cardHeight = getResources().getDimensionPixelSize(roomy ? R.dimen.zz_classify_card_roomy : R.dimen.zz_classify_card_compact);
        for (ClassifyButton item : cardButtons) {
            cardHeight = Math.max(cardHeight, item.measureHeight(width / columns));
        }
        for (ClassifyButton item : cardButtons) measureExactly(item, width / columns, cardHeight);
        // Must match the length of the action array used in onLayout.
        int actionCount = config.optBoolean("pictureOnly") ? 2 : 3;
        actionHeight = dp(48);
        ClassifyButton[] actions = new ClassifyButton[]{hearButton, runButton, removeButton};
        for (ClassifyButton item : actions) {
            actionHeight = Math.max(actionHeight, item.measureHeight(width / actionCount));
        }
        // All three buttons are measured, even a GONE run button, each at the width share used by
        // the visible row.
        for (int index = 0; index < 3; index++) {
            measureExactly(actions[index], width / actionCount, actionHeight);
        }
        // The height spec is ignored; the total is the sum of all stacked rows, matching the y
        // steps in onLayout.
        int height = prompt.getMeasuredHeight() + dragHint.getMeasuredHeight() + sourceHeight + basketHeight +
            ((cardButtons.length + columns - 1) / columns) * cardHeight + actionHeight;
        setMeasuredDimension(width, height);
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        // Drawn after the children so the dragged picture floats above them, 62dp square and
        // centered on the finger.
        super.dispatchDraw(canvas);
        if (dragging && dragIndex >= 0) {
            drawCentered(canvas, cardPictures[dragIndex], lastX, lastY, dp(62));
        }
    }

    // A non-positive width means no limit; returns whether the limit changed.
    @Override
    public boolean accepts(int width) {
        // A non-positive width becomes Integer.MAX_VALUE, and Math.max(1, ...) keeps the stored
        // value positive.
        int nextMaxWidth = Math.max(1, width > 0 ? width : Integer.MAX_VALUE);
        if (maxWidth == nextMaxWidth) {
            return false;
        }
        maxWidth = nextMaxWidth;
        // A changed limit forces a new layout so the roomy test in onMeasure runs again.
        LayoutRequester.forceLayoutUpTree(this);
        return true;
    }

    /**
     * Replaces the children's own touch handling: a press is tracked on one clickable child, a
     * card moved beyond slop becomes a drag, and a release either drops the card on a bin or
     * replays a click.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        float x = event.getX();
        float y = event.getY();
        // A second finger, a cancel or lost focus resets the gesture and consumes the event, so
        // multi-touch never clicks or drags.
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_POINTER_DOWN || event.getPointerCount() != 1 || !windowFocused) {
            clearTouch();
            return true;
        }
        if (action == MotionEvent.ACTION_DOWN) {
            clearTouch();
            // Every clickable child under the point is tested, and the last match in child order
            // wins.
            for (int index = 0; index < getChildCount(); index++) {
                View child = getChildAt(index);
                if (child.isClickable() && hitTest(child, x, y)) pressedChild = child;
            }
            // Returning false on down means this view receives no further events of that gesture.
            if (pressedChild == null) return false;
            pressedChild.setPressed(true);
            lastX = downX = x;
            lastY = downY = y;
            // Snapshot of the current card and full state, compared on each later event.
            touchState = stateKey();
            for (int index = 0; index < cardButtons.length; index++) {
                if (pressedChild == cardButtons[index]) dragIndex = index;
            }
            return true;
        }
        if (pressedChild != null) {
            // Any change to the state mid-gesture, e.g. playback moving the current card, cancels
            // the press.
            if (!stateKey().equals(touchState)) {
                clearTouch();
                return true;
            }
            // Run and source stay usable when canPlay is false so they can still stop playback;
            // other presses are cancelled.
            if (!canOperate() && pressedChild != runButton && pressedChild != sourceButton) {
                clearTouch();
                return true;
            }
        }
        if (action == MotionEvent.ACTION_MOVE) {
            // Past the slop, a card press becomes a drag and the parent is told not to intercept,
            // so a scrolling parent does not take over; any other press is cancelled.
            if (Math.hypot(x - downX, y - downY) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                if (dragIndex >= 0) {
                    dragging = true;
                    if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                } else {
                    clearTouch();
                }
            }
            // Tracked even before dragging starts, and invalidate redraws the floating picture at
            // the new point.
            lastX = x;
            lastY = y;
            invalidate();
            return true;
        }
        if (action == MotionEvent.ACTION_UP) {
            View clicked = pressedChild;
            int source = dragIndex;
            boolean wasDragging = dragging;
            // A click needs the release inside the pressed child and within slop of the down
            // point.
            boolean click = hitTest(clicked, x, y) && Math.hypot(x - downX, y - downY) <= ViewConfiguration.get(getContext()).getScaledTouchSlop();
            // Cleared before acting so the bridge calls and refresh run with no gesture in
            // progress.
            clearTouch();
            // A drag moves the dragged card, not the selected one, into the bin under the release
            // point; a release outside every bin ends the drag without a move.
            if (wasDragging && canOperate()) {
                for (int index = 0; index < binButtons.length; index++) {
                    if (hitTest(binButtons[index], x, y)) {
                        clearMessage();
                        bridge.moveCard(source, index);
                        refresh();
                        return true;
                    }
                }
            } else if (click) {
                // Runs the listener set in the constructor, which repeats its own focus or
                // canOperate check.
                clicked.performClick();
            }
            return true;
        }
        // Any other action is consumed only while a child is pressed.
        return pressedChild != null;
    }

    @Override
    public void onDraw(Canvas canvas) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xfffff8e4);
        canvas.drawRoundRect(0, 0, getWidth(), getHeight(), dp(16), dp(16), paint);
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        windowFocused = focused;
        clearTouch();
        // Losing focus stops playback, and refresh then disables the buttons that need focus.
        if (!focused && bridge.isPlaying()) bridge.stop();
        refresh();
    }

    @Override
    public void onDetachedFromWindow() {
        clearTouch();
        super.onDetachedFromWindow();
    }

    /**
     * Also lifts the parent intercept block and redraws so the floating picture disappears.
     */
    public void clearTouch() {
        if (pressedChild != null) pressedChild.setPressed(false);
        pressedChild = null;
        touchState = null;
        dragging = false;
        dragIndex = -1;
        if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
        invalidate();
    }

    /**
     * Child frames are in this view's coordinates, like the event points; half-open bounds give a
     * point on a shared edge to the right or lower child, and invisible or disabled views never
     * count as hit.
     */
    public boolean hitTest(View view, float x, float y) {
        return view != null && view.getVisibility() == VISIBLE && view.isEnabled()
            && x >= view.getLeft() && x < view.getRight() && y >= view.getTop() && y < view.getBottom();
    }

    public boolean canOperate() {
        return windowFocused && bridge.canPlay();
    }

    /**
     * state().values is indexed by card and holds that card's bin index, negative when the card is
     * in no bin; the array must be present.
     */
    public void refresh() {
        JSONArray values = bridge.state().optJSONArray("values");
        for (int index = 0; index < binButtons.length; index++) {
            StringBuilder name = new StringBuilder(config.optJSONArray("bins").optString(index));
            for (int card = 0; card < cardButtons.length; card++) {
                // Each bin's spoken description lists the names of the cards whose value equals
                // that bin's index.
                if (values.optInt(card) == index) name.append("，").append(cardName(card));
            }
            binButtons[index].setEnabled(canOperate());
            // During playback progress picks one bin to highlight: with 3 bins, progress 0.5 gives
            // bin 1, and progress 1.0 gives 3, clamped to bin 2.
            binButtons[index].setSelected(bridge.isPlaying() && bridge.progress() >= 0
                && index == Math.min(binButtons.length - 1, (int) (bridge.progress() * binButtons.length)));
            binButtons[index].setContentDescription(name + "，点击放入选中的图片");
            binButtons[index].invalidate();
        }
        for (int index = 0; index < cardButtons.length; index++) {
            cardButtons[index].setEnabled(canOperate());
            cardButtons[index].setSelected(index == bridge.currentCard());
            // A card's description names its bin, or the ungrouped label when its value is
            // negative.
            String bin = values.optInt(index) < 0 ? "未分组" : config.optJSONArray("bins").optString(values.optInt(index));
            cardButtons[index].setContentDescription(cardName(index) + "，" + bin + "，点击查看，拖到分类篮也可以");
            cardButtons[index].invalidate();
        }
        // Source and run stay enabled while playing even if canPlay is false, since they then act
        // as stop.
        sourceButton.setEnabled(windowFocused && (bridge.canPlay() || bridge.isPlaying()));
        sourceButton.setContentDescription("听本轮规则：" + config.optString("speech"));
        sourceButton.invalidate();
        hearButton.setEnabled(canOperate());
        // With no card selected the spoken card text is left empty instead of reading a card
        // entry.
        hearButton.setContentDescription("听" + cardName(bridge.currentCard()) + "的说明：" + (bridge.currentCard() < 0 ? "" : config.optJSONArray("cards").optJSONObject(bridge.currentCard()).optString("speech")));
        runButton.setEnabled(windowFocused && (bridge.canPlay() || bridge.isPlaying()));
        runButton.setContentDescription(bridge.isPlaying() ? "停止" : "检查自己的分组");
        runButton.setVisibility(config.optBoolean("pictureOnly") ? GONE : VISIBLE);
        // Remove is enabled only when a card is selected and that card is already in a bin.
        removeButton.setEnabled(canOperate() && bridge.currentCard() >= 0 && values.optInt(bridge.currentCard()) >= 0);
        removeButton.setContentDescription("移出选中的" + cardName(bridge.currentCard()));
        // The labels of source and run depend on isPlaying, so they are refreshed here; card and
        // bin labels are refreshed during measure.
        for (ClassifyButton button : new ClassifyButton[]{sourceButton, hearButton, runButton, removeButton}) {
            button.updateLabel();
        }
        hearButton.invalidate();
        runButton.invalidate();
        removeButton.invalidate();
        // A non-empty message overrides the default hint, which itself changes while playing.
        String defaultMessage = bridge.isPlaying() ? "听听这一轮的规则和说明" : "点图，再点分类篮；也可以拖过去";
        String shown = message.isEmpty() ? defaultMessage : message;
        if (!TextUtils.equals(dragHint.getText(), shown)) dragHint.setText(shown);
        // The spoken description uses messageKey, the raw value passed to setMessage, rather than
        // the shortened text shown.
        dragHint.setContentDescription(message.isEmpty() ? defaultMessage : messageKey);
        invalidate();
    }

    public String cardLabel(int card) {
        return cardName(card);
    }

    public String cardName(int card) {
        // A negative index yields a fixed placeholder name instead of reading the cards array.
        return card < 0 ? "还没放图片" : config.optJSONArray("cards").optJSONObject(card).optString("name");
    }

    /**
     * An inner class so every button shares the board's paint, config, bridge and card pictures;
     * kind selects its label, size, placement and drawing.
     */
    public final class ClassifyButton extends ViewGroup {
        // 0 basket, 1 card, 2 hear, 3 run, 4 source rule, 5 remove
        public final int kind;
        /**
         * Bin index for baskets, card index for cards, and 0 for the single action buttons.
         */
        public final int index;
        public final TextView label;
        public final Drawable placeholder;
        /**
         * Optional bin picture from binPictures263; while null, baskets fall back to the
         * placeholder.
         */
        public Drawable picture;

        public ClassifyButton(Context context, int kind, int index) {
            super(context);
            this.kind = kind;
            this.index = index;
            setWillNotDraw(false);
            setFocusable(true);
            setClickable(true);
            label = createTextView(context, 13);
            label.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            addView(label);
            placeholder = kind == 0 ? new GamePropDrawable(context, "basket") : null;
            if (kind == 0) {
                JSONArray binPictures = config.optJSONArray("binPictures263");
                // A missing array or empty entry keeps the placeholder.
                if (binPictures != null && !binPictures.optString(index).isEmpty()) {
                    picture = new ResourceDrawable(context, binPictures.optString(index));
                }
            }
            updateLabel();
        }

        /**
         * Baskets and roomy cards center their label across the width minus 20dp; other kinds use
         * the right part, e.g. a compact card 400px wide at density 1 gets round(216) − 12 =
         * 204px, and an action gets 272 − 12 = 260px.
         */
        public int contentWidth(int width) {
            return Math.max(1, (kind == 0 || (kind == 1 && ConnectBoard.isRoomy(ConnectBoard.this)))
                ? width - dp(20) : Math.round(width * (kind == 1 ? .54f : .68f)) - dp(12));
        }

        /**
         * Returns the label height plus room for the picture or icon (148dp or 84dp for baskets,
         * 112dp for roomy cards, 20dp otherwise), with a minimum of 48dp; the text size is reset
         * each call because roomy can change between passes.
         */
        public int measureHeight(int width) {
            updateLabel();
            label.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(
                ConnectBoard.isRoomy(ConnectBoard.this) ? R.dimen.zz_classify_label_roomy : R.dimen.zz_classify_label_compact));
            label.measure(MeasureSpec.makeMeasureSpec(contentWidth(width), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            return Math.max(dp(48), label.getMeasuredHeight() + dp(kind == 0
                ? (ConnectBoard.isRoomy(ConnectBoard.this) ? 148 : 84)
                : (kind == 1 && ConnectBoard.isRoomy(ConnectBoard.this) ? 112 : 20)));
        }

        @Override
        public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // Called only to measure the label; the button's own height comes from the spec, which
            // the board always passes as EXACTLY.
            measureHeight(width);
            setMeasuredDimension(width, MeasureSpec.getSize(heightMeasureSpec));
        }

        @Override
        public void onLayout(boolean changed, int left, int top, int right, int bottom) {
            int width = right - left;
            int height = bottom - top;
            int labelWidth = label.getMeasuredWidth();
            int labelHeight = label.getMeasuredHeight();
            // Baskets and roomy cards put the label centered at the bottom under the picture;
            // other kinds right-align it 8dp from the edge, vertically centered beside the
            // left-hand picture or icon.
            int labelX = kind == 0 || (kind == 1 && ConnectBoard.isRoomy(ConnectBoard.this))
                ? (width - labelWidth) / 2 : width - labelWidth - dp(8);
            int labelY = kind == 0 || (kind == 1 && ConnectBoard.isRoomy(ConnectBoard.this))
                ? height - labelHeight - dp(12) : (height - labelHeight) / 2;
            label.layout(labelX, labelY, labelX + labelWidth, labelY + labelHeight);
        }

        @Override
        public void onDraw(Canvas canvas) {
            float width = getWidth();
            float height = getHeight();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(isSelected() ? 0xffd7e8c7 : 0xfff6ecd3);
            canvas.drawRoundRect(dp(4), dp(4), width - dp(4), height - dp(4), dp(16), dp(16), paint);
            // Pressed state is set by the board's touch handling, not by the button itself.
            if (isSelected() || isPressed() || isFocused()) {
                paint.setColor(0xff4e7955);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(dp(2));
                canvas.drawRoundRect(dp(4), dp(4), width - dp(4), height - dp(4), dp(16), dp(16), paint);
                paint.setStyle(Paint.Style.FILL);
            }
            // Ink color for the icons that follow, greyed when disabled.
            paint.setColor(isEnabled() ? 0xff3d5847 : 0xff8f917d);
            if (kind == 0) {
                // A basket draws the pictures of the cards in it, or its own picture or
                // placeholder when empty.
                ArrayList<Integer> groupCards = new ArrayList<>();
                JSONArray values = bridge.state().optJSONArray("values");
                for (int card = 0; card < cardButtons.length; card++) {
                    if (values.optInt(card) == index) groupCards.add(card);
                }
                // Picture area above the label, never less than 48dp tall.
                float bottom = Math.max(dp(48), label.getTop() - dp(8));
                if (groupCards.isEmpty()) {
                    drawCentered(canvas, picture == null ? placeholder : picture,
                        width / 2, dp(4) + bottom / 2, Math.min(width - dp(24), bottom - dp(12)));
                    return;
                }
                // One card fills the area, and more cards use two columns: 3 cards give 2 columns
                // and 2 rows, each cell (width − 16dp)/2 wide.
                int cols = groupCards.size() == 1 ? 1 : 2;
                int rows = (groupCards.size() + cols - 1) / cols;
                float cellWidth = (width - dp(16)) / cols;
                float cellHeight = bottom / rows;
                for (int item = 0; item < groupCards.size(); item++) {
                    drawCentered(canvas, cardPictures[groupCards.get(item)],
                        dp(8) + (item % cols + .5f) * cellWidth,
                        (item / cols + .5f) * cellHeight,
                        Math.min(cellWidth - dp(8), cellHeight - dp(8)));
                }
                return;
            }
            if (kind == 1) {
                // A roomy card draws its picture above the label; a compact one draws it at 24% of
                // the width, at most 60dp or 40% of the width.
                float imageHeight = ConnectBoard.isRoomy(ConnectBoard.this)
                    ? label.getTop() - dp(8) : height;
                float size = ConnectBoard.isRoomy(ConnectBoard.this)
                    ? Math.min(width - dp(28), imageHeight - dp(12))
                    : Math.min(dp(60), width * .4f);
                drawCentered(canvas, cardPictures[index],
                    ConnectBoard.isRoomy(ConnectBoard.this) ? width / 2 : width * .24f,
                    imageHeight / 2, size);
                // The small dot marks a card that is already in a bin.
                if (bridge.state().optJSONArray("values").optInt(index) >= 0) {
                    paint.setColor(0xff4e7955);
                    canvas.drawCircle(width - dp(14), dp(16), dp(4), paint);
                }
                return;
            }
            float cx = width * (kind == 4 ? .22f : .18f);
            float cy = height / 2;
            paint.setStrokeWidth(dp(2));
            // Hear and source draw a speaker, kind 5 a box with a minus, and run a square while
            // playing and a circle with a handle otherwise.
            if (kind == 2 || kind == 4) {
                canvas.drawRect(cx - dp(8), cy - dp(4), cx - dp(3), cy + dp(4), paint);
                Path horn = new Path();
                horn.moveTo(cx - dp(3), cy - dp(4));
                horn.lineTo(cx + dp(4), cy - dp(10));
                horn.lineTo(cx + dp(4), cy + dp(10));
                horn.lineTo(cx - dp(3), cy + dp(4));
                horn.close();
                canvas.drawPath(horn, paint);
                paint.setStyle(Paint.Style.STROKE);
                canvas.drawArc(cx + dp(3), cy - dp(11), cx + dp(17), cy + dp(11), -60, 120, false, paint);
            } else if (kind == 5) {
                paint.setStyle(Paint.Style.STROKE);
                canvas.drawRoundRect(cx - dp(8), cy - dp(8), cx + dp(8), cy + dp(8), dp(3), dp(3), paint);
                canvas.drawLine(cx - dp(4), cy, cx + dp(4), cy, paint);
            } else if (bridge.isPlaying()) {
                canvas.drawRect(cx - dp(7), cy - dp(7), cx + dp(7), cy + dp(7), paint);
            } else {
                paint.setStyle(Paint.Style.STROKE);
                canvas.drawCircle(cx - dp(2), cy - dp(2), dp(6), paint);
                canvas.drawLine(cx + dp(2), cy + dp(3), cx + dp(8), cy + dp(9), paint);
            }
            // The paint is shared with the board and every button, so its style is reset to FILL
            // for the next user.
            paint.setStyle(Paint.Style.FILL);
        }

        @Override
        public void drawableStateChanged() {
            super.drawableStateChanged();
            // Dims the label when disabled; the null check covers calls made before the label
            // field is assigned.
            if (label != null) label.setAlpha(isEnabled() ? 1f : .48f);
        }

        public void updateLabel() {
            String text;
            if (kind == 0) text = config.optJSONArray("bins").optString(index);
            else if (kind == 1) text = cardLabel(index);
            else {
                // Action labels come from string resources chosen by kind, and source and run swap
                // to their stop labels while playing.
                text = getContext().getString(kind == 4
                    ? (bridge.isPlaying() ? R.string.zz_classify_rule_stop : R.string.zz_classify_rule_listen)
                    : kind == 2 ? R.string.zz_classify_card_listen
                    : kind == 5 ? R.string.zz_classify_card_remove
                    : (bridge.isPlaying() ? R.string.zz_classify_stop : R.string.zz_classify_inspect_groups));
            }
            // Text is set only when it differs, avoiding needless relayout.
            if (!TextUtils.equals(label.getText(), text)) label.setText(text);
            label.setAlpha(isEnabled() ? 1f : .48f);
        }
    }

    /**
     * Measures the natural text height first, then fixes the height at the larger of it and the
     * minimum, e.g. text 30px tall with a 44dp minimum ends up 44dp tall.
     */
    public final void measureText(TextView view, int width, int minimumHeight) {
        view.measure(MeasureSpec.makeMeasureSpec(Math.max(1, width), MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        measureExactly(view, width, Math.max(minimumHeight, view.getMeasuredHeight()));
    }

    public void measureExactly(View view, int width, int height) {
        // Width is clamped to at least 1 so a zero-width pass still gives a valid exact spec.
        view.measure(MeasureSpec.makeMeasureSpec(Math.max(1, width), MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    public TextView createTextView(Context context, int size) {
        TextView text = new TextView(context);
        // setTextSize without a unit takes sp, so the sizes given here follow the font scale.
        text.setTextSize(size);
        text.setTextColor(context.getColor(R.color.zz_game_ink));
        text.setTypeface(androidx.core.content.res.ResourcesCompat.getFont(context, R.font.zz_misans_medium));
        text.setGravity(Gravity.CENTER);
        text.setIncludeFontPadding(false);
        text.setBackgroundColor(android.graphics.Color.TRANSPARENT);
        return text;
    }

    /**
     * Sets the drawable's bounds to a square of side size around the center; card pictures are
     * shared by cards, baskets and the drag overlay, so bounds are reset on every draw.
     */
    public void drawCentered(Canvas canvas, Drawable drawable, float centerX, float centerY, float size) {
        float half = size / 2;
        drawable.setBounds(
            Math.round(centerX - half),
            Math.round(centerY - half),
            Math.round(centerX + half),
            Math.round(centerY + half));
        drawable.draw(canvas);
    }

    /**
     * Cleared before each action so refresh goes back to the default hint unless setMessage runs
     * again.
     */
    public void clearMessage() {
        message = "";
        messageKey = "";
    }

    /**
     * Known resource strings are mapped to shorter texts for display while messageKey keeps the
     * original; any other value is shown as given, and every path ends in refresh.
     */
    public void setMessage(String value) {
        messageKey = value;
        message = value;
        if (value.equals(getContext().getString(R.string.zz_workshop_complete))) {
            message = "都分好啦！";
        } else if (value.equals(getContext().getString(R.string.zz_workshop_round_ok))) {
            message = "分好了，换个规则再试试";
        } else if (value.equals(getContext().getString(R.string.zz_sort_unsaved))) {
            message = "没保存好，再试一次";
        } else if (value.equals(getContext().getString(R.string.zz_bi_need_cards))) {
            message = "点图片，看看它表示什么";
        } else if (value.equals(getContext().getString(R.string.zz_bi_fill))) {
            message = "把每张图都放进分类篮";
        } else if (value.equals(getContext().getString(R.string.zz_bi_run_first))) {
            message = "点检查，再点分好了";
        } else if (value.equals(getContext().getString(R.string.zz_bi_class_retry))) {
            message = "按这次的规则，再分一分";
        } else if (value.equals(getContext().getString(R.string.zz_bi_run_done))) {
            message = "检查后，点分好了";
        } else if (value.equals(getContext().getString(R.string.zz_bi_heard))) {
            message = "听完啦，把图片分一分";
        } else {
            refresh();
            return;
        }
        refresh();
    }

    /**
     * Combines the current card with the full state JSON, so any change to either breaks equality
     * with the touch-down snapshot.
     */
    public String stateKey() {
        return bridge.currentCard() + ":" + bridge.state().toString();
    }

    /**
     * Rounds to whole pixels, e.g. 62dp at density 2.75 gives 170.5, rounded to 171.
     */
    public int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
