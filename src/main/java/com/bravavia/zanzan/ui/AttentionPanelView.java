/*
 * Builds a panel with a rabbit picture, a read button, a listen/stop button and one tile for each
 * entry of the payload's "cards" array. The tiles sit in a grid below a header row. Every control
 * calls the PanelHost, and refreshState copies the host's available, playing and paused answers
 * back into enabled, selected and alpha states. A card can be tapped, or dragged and dropped on
 * the rabbit or the read button; both paths end in selectCard. While the host reports a playing
 * index and non-negative progress, dispatchDraw draws that card's picture flying to the rabbit.
 * onMeasure sets each child's size, the column count and the stacked or wide mode that onLayout
 * then uses.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravavia.zanzan.R;

import org.json.JSONObject;

public final class AttentionPanelView extends ViewGroup implements IndexCheck {
    /**
     * The panel keeps no copy of this state: refreshState, dispatchDraw, touch handling and
     * selectCard ask the host again on every call.
     */
    public interface PanelHost {
        boolean isAvailable();
        float getProgress();
        int getPlayingIndex();
        boolean playCard(int index);
        boolean isPlaying();
        boolean isPaused();
        boolean start();
        void speak(String text);
        boolean read();
        void stop();
    }

    /**
     * Kept so drawCard can look up a card's picture by the same index used for cardViews.
     */
    public final JSONObject content;
    public final JSONObject uiStrings;
    public final PanelHost listener;
    public final float density;
    public final int touchSlop;
    public final ResourceDrawable clubhouseDrawable;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public final ImageView rabbitView;
    public final TextView readView;
    public final TextView listenView;
    /**
     * Slot i holds the tile for element i of "cards"; hit tests, layout and refreshState all rely
     * on that order.
     */
    public final LinearLayout[] cardViews;

    /**
     * Recomputed by every onMeasure and read by onLayout, so it is only valid after a measure
     * pass.
     */
    public int columns = 2;
    /**
     * Card under the finger at ACTION_DOWN, or -1 when there is none or the host was unavailable.
     */
    public int pressedIndex = -1;
    public float downX;
    public float downY;
    public float dragX;
    public float dragY;
    public boolean dragging;
    /**
     * Set by cancelDrag and cleared only by the next ACTION_DOWN, so the rest of an aborted
     * gesture is swallowed.
     */
    public boolean ignoreTouches;
    /**
     * Integer.MAX_VALUE means no limit; onMeasure uses the stacked layout when this is below
     * 500dp.
     */
    public int widthLimit = Integer.MAX_VALUE;

    public AttentionPanelView(final Context context, final JSONObject payload,
                              final PanelHost panelListener) {
        super(context);
        this.content = payload;
        this.listener = panelListener;
        this.uiStrings = payload.optJSONObject("ui195");
        this.density = getResources().getDisplayMetrics().density;
        this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        this.clubhouseDrawable = new ResourceDrawable(context, "v194:clubhouse");

        setWillNotDraw(false);
        setTag("attention195-panel");

        rabbitView = new ImageView(context);
        rabbitView.setTag("attention195-rabbit");
        rabbitView.setImageDrawable(new ResourceDrawable(context, "v194:rabbit"));
        rabbitView.setContentDescription(uiStrings.optString("listen"));
        rabbitView.setFocusable(true);
        rabbitView.setClickable(true);
        // Toggles playback: stops when playing, otherwise starts only if the host is available.
        rabbitView.setOnClickListener(view -> {
            if (panelListener.isPlaying()) panelListener.stop();
            else if (panelListener.isAvailable()) panelListener.start();
        });
        addView(rabbitView);

        readView = createText(payload.optString("opening"), 19);
        readView.setTag("attention195-read");
        readView.setBackground(new ButtonBackground(readView, false, false));
        readView.setContentDescription(payload.optString("opening") + "。"
            + uiStrings.optString("read"));
        readView.setFocusable(true);
        readView.setClickable(true);
        // Reading is requested only while the host is available and not paused, and then the view
        // state is refreshed at once.
        readView.setOnClickListener(view -> {
            if (panelListener.isAvailable() && !panelListener.isPaused()) {
                panelListener.read();
                refreshState();
            }
        });
        addView(readView);

        listenView = createText(uiStrings.optString("listen"), 16);
        listenView.setTag("attention195-listen");
        listenView.setFocusable(true);
        listenView.setClickable(true);
        listenView.setBackground(new ButtonBackground(listenView, false, false));
        listenView.setOnClickListener(view -> {
            if (!view.isEnabled()) return;
            // Unlike the rabbit, this toggle calls start without checking availability;
            // refreshState's enabled flag is what gates it.
            if (panelListener.isPlaying()) panelListener.stop(); else panelListener.start();
        });
        addView(listenView);

        // One tile per element of the payload's "cards" array.
        cardViews = new LinearLayout[payload.optJSONArray("cards").length()];
        for (int index = 0; index < cardViews.length; index++) {
            // Final copy of the loop index so the click lambda selects this tile's card.
            final int current = index;
            final JSONObject card = payload.optJSONArray("cards").optJSONObject(index);
            final LinearLayout cardView = new LinearLayout(context);
            cardView.setTag("attention195-card:" + index);
            cardView.setOrientation(LinearLayout.VERTICAL);
            cardView.setGravity(Gravity.CENTER);
            cardView.setPadding(dp(6), dp(6), dp(6), dp(6));
            cardView.setBackground(new ButtonBackground(cardView, false));
            cardView.setFocusable(true);
            cardView.setClickable(true);
            cardView.setContentDescription(card.optString("name"));
            final ImageView mark = new ImageView(context);
            mark.setImageDrawable(new MarkIconDrawable(context, card));
            mark.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            // Height 0 with weight 1 lets the picture take whatever height the label leaves.
            cardView.addView(mark, new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, 0, 1f));
            final TextView label = createText(card.optString("name"), 16);
            label.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            // The starting label height follows the font scale, never below scale 1: at 1.3 it is
            // 54.6dp. onMeasure later replaces it with the measured text height.
            cardView.addView(label, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                dp(Math.max(1f, getResources().getConfiguration().fontScale) * 42f)));
            cardView.setOnClickListener(view -> {
                if (view.isEnabled()) selectCard(current);
            });
            cardViews[index] = cardView;
            addView(cardView);
        }
        // Brings the controls' enabled and selected states in line with the host before the first
        // draw.
        refreshState();
    }

    /**
     * Converts dp to pixels with rounding; at density 2.75, dp(8) gives 22.
     */
    private int dp(final float value) { return Math.round(value * density); }

    /**
     * Half-open bounds in this view's coordinates, which match the touch event coordinates because
     * children are laid out in this view's space.
     */
    private boolean hitTest(final View view, final float x, final float y) {
        return x >= view.getLeft() && x < view.getRight()
            && y >= view.getTop() && y < view.getBottom();
    }

    private TextView createText(final String value, final int textSize) {
        final TextView textView = new TextView(getContext());
        textView.setText(value);
        textView.setTextSize(textSize);
        textView.setTextColor(getContext().getColor(R.color.zz_guided_ink));
        textView.setGravity(Gravity.CENTER);
        textView.setPadding(dp(6), dp(4), dp(6), dp(4));
        textView.setMaxLines(3);
        textView.setIncludeFontPadding(false);
        return textView;
    }

    /**
     * Returns the first tile containing the point, or -1.
     */
    private int cardIndexAt(final float x, final float y) {
        for (int index = 0; index < cardViews.length; index++) {
            if (hitTest(cardViews[index], x, y)) return index;
        }
        return -1;
    }

    private void measureExactly(final View child, final int width, final int height) {
        // Width is clamped to at least 1 pixel; the height is passed through unchanged.
        child.measure(
            MeasureSpec.makeMeasureSpec(Math.max(1, width), MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    private void layoutAt(final View child, final int left, final int top) {
        child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
    }

    @Override
    public void dispatchDraw(final Canvas canvas) {
        // Runs the children first so the dragged and flying pictures appear on top of them.
        super.dispatchDraw(canvas);
        // The dragged card is drawn as an 88dp square centred under the finger.
        if (dragging && pressedIndex >= 0) drawCard(canvas, pressedIndex, dragX, dragY, dp(88));
        final float progress = listener.getProgress();
        final int playingIndex = listener.getPlayingIndex();
        // Nothing flies unless the host reports both a playing card and a non-negative progress.
        if (playingIndex < 0 || progress < 0f) return;
        // The playing card flies along an arc from its slot towards the rabbit.
        final View cardView = cardViews[playingIndex];
        // With animations off, the card is drawn straight at the rabbit end.
        final float amount = PanelHelper.areAnimationsEnabled()
            ? Math.max(0f, Math.min(1f, progress))
            : 1f;
        // Smoothstep easing: an amount of 0.25 gives 0.0625 × 2.5 = 0.15625.
        final float eased = amount * amount * (3f - 2f * amount);
        final float startX = cardView.getLeft() + cardView.getWidth() / 2f;
        final float startY = cardView.getTop() + cardView.getHeight() * 0.40f;
        final float endX = rabbitView.getLeft() + rabbitView.getWidth() * 0.68f;
        final float endY = rabbitView.getTop() + rabbitView.getHeight() * 0.66f;
        // The lift is 0 at both ends and peaks at 35dp halfway. It is subtracted from y, so the
        // card rises.
        final float arc = (float) Math.sin(amount * Math.PI) * dp(35);
        drawCard(canvas, playingIndex, startX + (endX - startX) * eased,
            startY + (endY - startY) * eased - arc, dp(64));
    }

    @Override
    public boolean dispatchTouchEvent(final MotionEvent event) {
        final int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // A new gesture clears the ignore flag and any earlier drag.
            ignoreTouches = false;
            // A card can only be pressed for dragging while the host is available.
            pressedIndex = listener.isAvailable() ? cardIndexAt(event.getX(), event.getY()) : -1;
            downX = event.getX();
            downY = event.getY();
            dragging = false;
        } else if (action == MotionEvent.ACTION_POINTER_DOWN) {
            // A second finger aborts the gesture for the whole panel.
            cancelDrag();
            // The children get a cancelled copy so nothing inside stays pressed. cancelDrag has
            // set ignoreTouches, so the panel swallows the rest of this gesture.
            final MotionEvent cancel = MotionEvent.obtain(event);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.dispatchTouchEvent(cancel);
            cancel.recycle();
            return true;
        }
        if (action == MotionEvent.ACTION_CANCEL) {
            // A cancel from the parent clears the drag and is still passed on so the children
            // reset.
            cancelDrag();
            return super.dispatchTouchEvent(event);
        }
        // Events after cancelDrag never reach the children until the next ACTION_DOWN.
        if (ignoreTouches) return true;
        if (pressedIndex >= 0 && action == MotionEvent.ACTION_MOVE) {
            // If the host stops being available mid-drag, the gesture is aborted.
            if (!listener.isAvailable()) {
                cancelDrag();
                return true;
            }
            // The drag starts once the finger passes the touch slop: with a slop of 24px, a move
            // of (15, 20) is 25px and starts it.
            if (!dragging && Math.hypot(event.getX() - downX, event.getY() - downY)
                > touchSlop) {
                dragging = true;
                // Stops the parent from stealing the drag. The cancel clears the tile's pressed
                // state so lifting the finger does not also click it.
                requestInterception(true);
                final MotionEvent cancel = MotionEvent.obtain(event);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                super.dispatchTouchEvent(cancel);
                cancel.recycle();
            }
            if (dragging) {
                dragX = event.getX();
                dragY = event.getY();
                invalidate();
                return true;
            }
        }
        if (action == MotionEvent.ACTION_UP && dragging) {
            // The index is copied because cancelDrag resets pressedIndex to -1.
            final int selectedIndex = pressedIndex;
            // A drop counts only over the rabbit or the read button; anywhere else just ends the
            // drag.
            final boolean select = hitTest(rabbitView, event.getX(), event.getY())
                || hitTest(readView, event.getX(), event.getY());
            cancelDrag();
            if (select) selectCard(selectedIndex);
            return true;
        }
        final boolean handled = super.dispatchTouchEvent(event);
        // After a normal tap reaches the children, the pressed card is forgotten.
        if (action == MotionEvent.ACTION_UP) pressedIndex = -1;
        return handled;
    }

    @Override
    public boolean accepts(final int widthPx) {
        // A non-positive width means no limit. The call returns false and skips relayout when the
        // value is unchanged. The field starts at MAX_VALUE, so a first accepts(0) returns false.
        final int value = widthPx > 0 ? widthPx : Integer.MAX_VALUE;
        if (value == widthLimit) return false;
        widthLimit = value;
        LayoutRequester.forceLayoutUpTree(this);
        return true;
    }

    /**
     * Ends any drag and makes the panel ignore the rest of the current gesture. It also lets the
     * parent intercept again and redraws to drop the dragged picture.
     */
    public void cancelDrag() {
        pressedIndex = -1;
        dragging = false;
        ignoreTouches = true;
        requestInterception(false);
        invalidate();
    }

    public final void requestInterception(final boolean disallow) {
        // A detached view has no parent, so the request is skipped.
        if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(disallow);
    }

    public final void drawCard(final Canvas canvas, final int index, final float centerX,
                               final float centerY, final float size) {
        // The card is looked up in the payload on each draw, and its picture fills a square of
        // side size centred on the given point.
        final JSONObject card = content.optJSONArray("cards").optJSONObject(index);
        final RectF rect = new RectF(centerX - size / 2f, centerY - size / 2f,
            centerX + size / 2f, centerY + size / 2f);
        GuidedCardDrawable.drawNamedPicture(getContext(), canvas, card.optString("picture195"),
            rect);
    }

    /**
     * Only a paused host gets playCard. Otherwise an available host is started instead and false
     * is returned, so the first card choice may only begin the session.
     */
    public final boolean selectCard(final int index) {
        if (!listener.isAvailable()) return false;
        if (!listener.isPaused()) {
            listener.start();
            return false;
        }
        final boolean result = listener.playCard(index);
        refreshState();
        return result;
    }

    @Override
    public void onDraw(final Canvas canvas) {
        // Clips to the panel's own bounds so the background drawable cannot paint outside them.
        final int save = canvas.save();
        canvas.clipRect(0, 0, getWidth(), getHeight());
        clubhouseDrawable.setBounds(0, 0, getWidth(), getHeight());
        clubhouseDrawable.draw(canvas);
        canvas.restoreToCount(save);
    }

    @Override
    public void onLayout(final boolean changed, final int left, final int top,
                         final int right, final int bottom) {
        final int gap = dp(8);
        // The rabbit goes top-left, the read button to its right, and the listen button under the
        // read button, each one gap apart.
        layoutAt(rabbitView, gap, gap);
        layoutAt(readView, rabbitView.getRight() + gap, gap);
        layoutAt(listenView, readView.getLeft(), readView.getBottom() + gap);
        final int columns = this.columns;
        // Cards start one gap below whichever header column ends lower.
        final int top2 = Math.max(rabbitView.getBottom(), listenView.getBottom()) + gap;
        for (int index = 0; index < cardViews.length; index++) {
            // Grid cell from the index: with 2 columns, index 3 lands in column 1, row 1. All
            // tiles share one measured size, so any tile's size gives the step.
            final int x = gap + (index % columns)
                * (cardViews[index].getMeasuredWidth() + gap);
            final int y = top2 + (index / columns)
                * (cardViews[index].getMeasuredHeight() + gap);
            layoutAt(cardViews[index], x, y);
        }
    }

    @Override
    public void onMeasure(final int widthSpec, final int heightSpec) {
        final int measuredWidth = MeasureSpec.getSize(widthSpec);
        final int gap = dp(8);
        // The stacked choice follows widthLimit from accepts, not the width in the measure spec.
        final boolean stacked = widthLimit < dp(500);
        // Wide layout example: a 1000px width gives the rabbit 290px, with a floor of 80dp.
        final int visualWidth = stacked ? dp(68)
            : Math.max(dp(80), Math.round(measuredWidth * 0.29f));
        // Three gaps: the left edge, between the rabbit and the buttons, and the right edge.
        final int textWidth = measuredWidth - visualWidth - gap * 3;
        readView.setMinHeight(dp(48));
        readView.measure(MeasureSpec.makeMeasureSpec(textWidth, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        listenView.measure(MeasureSpec.makeMeasureSpec(textWidth, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        final int buttonHeight = Math.max(dp(48), listenView.getMeasuredHeight());
        // The header is at least 88dp tall when stacked or 166dp when wide, and grows to fit the
        // read text, the button and a gap.
        final int topHeight = Math.max(dp(stacked ? 88 : 166),
            readView.getMeasuredHeight() + buttonHeight + gap);
        // The rabbit fills the header height; the listen button is measured again at the final
        // button height.
        measureExactly(rabbitView, visualWidth, topHeight);
        measureExactly(listenView, textWidth, buttonHeight);

        // Stacked panels with at most 4 cards and at least 260dp width put all cards in one row;
        // every other case uses up to 2 columns.
        columns = stacked && cardViews.length <= 4 && measuredWidth >= dp(260)
            ? cardViews.length
            : Math.min(2, cardViews.length);
        // Example: width 1080, gap 22, 2 columns gives (1080 − 66) / 2 = 507px per card.
        final int cardWidth = (measuredWidth - gap * (columns + 1)) / columns;
        int cardHeight = stacked ? dp(90) : Math.min(dp(240), Math.max(dp(155), cardWidth));
        // Grow the cards so the tallest label still fits.
        for (final LinearLayout cardView : cardViews) {
            // Child 1 is the name label added in the constructor; child 0 is the picture.
            final TextView label = (TextView) cardView.getChildAt(1);
            label.measure(
                MeasureSpec.makeMeasureSpec(cardWidth - cardView.getPaddingLeft()
                    - cardView.getPaddingRight(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            // Pins the label to its text height so the weighted picture gets the rest of the tile.
            label.getLayoutParams().height = label.getMeasuredHeight();
            // Each tile must hold its label plus 52dp when stacked or 170dp when wide, so one long
            // name makes every tile taller.
            cardHeight = Math.max(cardHeight,
                label.getMeasuredHeight() + dp(stacked ? 52 : 170));
        }
        for (final LinearLayout cardView : cardViews) measureExactly(cardView, cardWidth,
            cardHeight);
        // Ceiling division: 5 cards in 2 columns gives 3 rows.
        final int cardRows = (cardViews.length + columns - 1) / columns;
        setMeasuredDimension(measuredWidth,
            topHeight + cardRows * (cardHeight + gap) + gap * 3);
    }

    public void refreshState() {
        final boolean available = listener.isAvailable();
        // The rabbit and listen controls stay enabled while playing even if the host is
        // unavailable, so playback can still be stopped.
        rabbitView.setEnabled(available || listener.isPlaying());
        listenView.setEnabled(available || listener.isPlaying());
        listenView.setText(listener.isPlaying()
            ? uiStrings.optString("stop")
            : uiStrings.optString("listen"));
        readView.setEnabled(available);
        // The read button shows as selected while the host is paused.
        readView.setSelected(listener.isPaused());
        for (int index = 0; index < cardViews.length; index++) {
            cardViews[index].setEnabled(available);
            cardViews[index].setSelected(listener.getPlayingIndex() == index);
            // Unavailable cards are dimmed to 72% opacity. The card the host reports as playing is
            // marked selected.
            cardViews[index].setAlpha(available ? 1f : 0.72f);
        }
        // Redraws so the flying card reflects the new host state.
        invalidate();
    }

}
