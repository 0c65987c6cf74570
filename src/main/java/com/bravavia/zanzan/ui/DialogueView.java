/*
 * Shows one dialogue exchange, picked by index from the JSON "exchanges" array, as a panel with a
 * scene picture, a caption, listen/read/stop buttons, a row of answer cards and a feedback strip.
 * User actions go to a DialogueController, and refresh() then reads the controller's state back
 * into each child's text, enabled, selected and image state. Measuring picks one of four
 * arrangements: visual wide, visual grid, narrow or regular. It stores that choice and its sizes
 * in fields, and onLayout reads them, so layout must follow a measure pass. Card taps are tracked
 * by dispatchTouchEvent itself, and a new maximum width from accepts(int) forces a fresh layout up
 * the tree.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravavia.zanzan.R;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DialogueView extends ViewGroup implements IndexCheck, ViewCoachHint.HintTarget, ViewCoachHint.ChildFilter {
    public final JSONObject data;
    public final JSONObject exchange;
    public final JSONObject labels;
    public final DialogueController controller;
    public final float density;
    public final ResourceDrawable artDrawable;
    /**
     * Holds one picture per card in card order; in visual dialogues every entry is null because no
     * card pictures are shown.
     */
    public final ResourceDrawable[] cardArt;
    public final ImageView artView;
    public final TextView captionView;
    public final TextView listenView;
    public final TextView readView;
    public final TextView stopView;
    public final LinearLayout[] cardLayouts;
    public final TextView feedbackView;
    public final int touchSlop;

    /**
     * Upper width bound set through accepts(int); Integer.MAX_VALUE means unlimited, and values
     * under dp(500) switch to the narrow arrangements.
     */
    public int maxWidth = Integer.MAX_VALUE;
    /**
     * True once the current gesture has been cancelled or finished on a card, so the rest of its
     * events are swallowed until the next ACTION_DOWN clears it.
     */
    public boolean touchConsumed;
    public float touchDownX;
    public float touchDownY;
    /**
     * Index of the card under the finger at ACTION_DOWN, or -1 when the gesture did not start on a
     * card.
     */
    public int pressedIndex = -1;
    /**
     * Height of the narrow layout's top row, the taller of the picture and the caption;
     * measureNarrow sets it and layoutNarrow reads it.
     */
    public int captionHeight;
    /**
     * These layout fields are written during measuring and read in onLayout, which must use the
     * same arrangement that was measured.
     */
    public boolean narrowLayout;
    public boolean twoColumn;
    public int columnCount = 1;
    public boolean wideLayout;
    public int artColumnWidth;
    public int gap;
    /**
     * Visual dialogues only: when true, the caption shows the full text and the scene picture is
     * hidden.
     */
    public boolean answered;

    public DialogueView(Context context,
                        JSONObject data,
                        int exchangeIndex,
                        DialogueController controller) {
        super(context);
        this.data = data;
        this.controller = controller;
        // The exchange object and its "cards" array are read without null checks, so the JSON must
        // hold an exchange at this index and a cards array in it.
        exchange = data.optJSONArray("exchanges").optJSONObject(exchangeIndex);
        labels = data.optJSONObject("ui196");
        density = getResources().getDisplayMetrics().density;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setTag("dialogue196-panel");

        artDrawable = new ResourceDrawable(context, exchange.optString("picture196"));
        artView = new ImageView(context);
        artView.setTag("dialogue196-scene");
        artView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        artView.setImageDrawable(artDrawable);
        artView.setContentDescription(exchange.optString("opening"));
        artView.setFocusable(true);
        artView.setClickable(true);
        // Tapping the scene stops speech if it is playing; otherwise, when the controller is
        // ready, it calls setListening(false).
        artView.setOnClickListener(view -> {
            if (controller.isSpeaking()) {
                controller.stopSpeaking();
            } else if (controller.isReady()) {
                controller.setListening(false);
            }
        });
        addView(artView);

        // Visual dialogues caption from "displayOpening387" with unlimited lines at 15sp; other
        // dialogues use "opening" and createText's three-line limit.
        captionView = createText(exchange.optString(isVisualDialogue() ? "displayOpening387" : "opening"), 19);
        if (isVisualDialogue()) {
            captionView.setMaxLines(Integer.MAX_VALUE);
            captionView.setTextSize(15f);
        }
        captionView.setTag("dialogue196-caption");
        GradientDrawable captionBackground = new GradientDrawable();
        captionBackground.setColor(context.getColor(R.color.zz_guided_paper));
        captionBackground.setCornerRadius(dp(12));
        captionView.setBackground(captionBackground);
        addView(captionView);

        // The listen button doubles as a stop control while speech plays; otherwise it passes
        // whether the current choice is accepted to setListening.
        listenView = createButton(labels.optString("listen"), "dialogue196-listen", () -> {
            if (controller.isSpeaking()) {
                controller.stopSpeaking();
            } else if (controller.isReady()) {
                controller.setListening(isAccepted());
            }
        });
        // In visual dialogues the read button toggles answered. The first tap shows the full text,
        // and the second calls setReading and hides it again, because answered is tested before it
        // is flipped. Other dialogues call setReading at once.
        readView = createButton(labels.optString("read"), "dialogue196-read", () -> {
            if (controller.isReady()) {
                if (isVisualDialogue()) {
                    if (answered) {
                        controller.setReading(isAccepted());
                    }
                    answered = !answered;
                    requestLayout();
                } else {
                    controller.setReading(isAccepted());
                }
                refresh();
            }
        });
        // Stopping is allowed only when ready, at the boundary and not already stopped, the same
        // conditions refresh() uses to enable this button.
        stopView = createButton(labels.optString("stopAction"), "dialogue196-stop", () -> {
            if (controller.isReady() && controller.isBoundary() && !controller.isStopped()) {
                controller.finishBoundary();
                refresh();
            }
        });
        // The stop button exists in every dialogue but is visible only when the data's "kind" is
        // "boundary"; the measure code counts it as a column only when it is visible.
        stopView.setVisibility(data.optString("kind").equals("boundary") ? VISIBLE : GONE);

        JSONArray cards = exchange.optJSONArray("cards");
        cardLayouts = new LinearLayout[cards.length()];
        cardArt = new ResourceDrawable[cards.length()];
        // Each card is a vertical LinearLayout holding an optional picture followed by its text.
        // The text is always the last child, and in visual dialogues it is the only one, which the
        // measure code relies on when it fetches it by position.
        for (int index = 0; index < cardLayouts.length; ++index) {
            JSONObject card = cards.optJSONObject(index);
            LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setGravity(Gravity.CENTER);
            layout.setPadding(dp(4), dp(4), dp(4), dp(4));
            layout.setTag("dialogue196-card:" + index);
            layout.setFocusable(true);
            layout.setClickable(true);
            layout.setBackground(new ButtonBackground(layout, false));
            layout.setContentDescription(card.optString("text"));
            cardArt[index] = isVisualDialogue() ? null :
                    new ResourceDrawable(context, card.optString("picture196"));
            ImageView art = new ImageView(context);
            art.setScaleType(ImageView.ScaleType.FIT_CENTER);
            art.setImageDrawable(cardArt[index]);
            art.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            if (!isVisualDialogue()) {
                // The picture gets zero height with weight 1, so it fills whatever height the
                // fixed-height text below leaves in the card.
                layout.addView(art, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
            }
            TextView text = createText(isVisualDialogue() ?
                    card.optString("displayText387") : card.optString("text"), 15);
            if (isVisualDialogue()) {
                text.setMaxLines(Integer.MAX_VALUE);
                text.setTextSize(14f);
            }
            text.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            if (isVisualDialogue()) {
                text.setBackgroundColor(Color.TRANSPARENT);
            }
            text.setPadding(dp(2), dp(3), dp(2), dp(3));
            // Regular cards give the text a fixed height of dp(54 × uiScale()); visual cards let
            // the text wrap to its content height.
            layout.addView(text, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    isVisualDialogue() ? ViewGroup.LayoutParams.WRAP_CONTENT :
                            dp(54f * uiScale())));
            // The loop index is copied into a final local so the click lambda can capture it.
            final int position = index;
            // Touch taps on cards reach this listener only through performClick in
            // dispatchTouchEvent; key and accessibility clicks can arrive directly, so the enabled
            // check is repeated here.
            layout.setOnClickListener(view -> {
                if (view.isEnabled()) {
                    chooseCard(position);
                }
            });
            cardLayouts[index] = layout;
            addView(layout);
        }

        feedbackView = createText(labels.optString("choose"), 18);
        feedbackView.setTag("dialogue196-feedback");
        feedbackView.setBackground(new ButtonBackground(feedbackView, false, false));
        feedbackView.setFocusable(true);
        feedbackView.setClickable(true);
        // The feedback strip acts only once an accepted card is chosen. Visual dialogues then show
        // the full caption; others call setReading(true).
        feedbackView.setOnClickListener(view -> {
            if (controller.isReady() && isAccepted()) {
                if (isVisualDialogue()) {
                    answered = true;
                    requestLayout();
                } else {
                    controller.setReading(true);
                }
                refresh();
            }
        });
        addView(feedbackView);
        // Syncs the new children with the controller's state before the first draw.
        refresh();
    }

    @Override
    public void onMeasure(int widthSpec, int heightSpec) {
        // Visual dialogues have their own measure path; narrowness comes from maxWidth, not from
        // the width in the spec.
        if (isVisualDialogue()) {
            measureVisual(widthSpec);
            return;
        }
        narrowLayout = maxWidth < dp(500);
        if (narrowLayout) {
            measureNarrow(widthSpec);
            return;
        }
        // Regular layout. For example, at density 2 with a width of 1400 px, margin is 16 and
        // dp(600) is 1200, so twoColumn is true and sceneWidth is min((1400 − 48) / 2 = 676, 680)
        // = 676.
        int width = MeasureSpec.getSize(widthSpec);
        int margin = dp(8);
        twoColumn = width >= dp(600);
        int sceneWidth = twoColumn ? Math.min((width - margin * 3) / 2, dp(340)) :
                Math.min(width - margin * 2, dp(280));
        int captionMinimum = dp(60f * uiScale());
        int buttonHeight = dp(48f * uiScale());
        // Cards share one row. With 3 cards and the figures above, cardWidth = (1400 − 64) / 3 =
        // 445, and cardHeight = min(445, 400) + dp(62) = 524 at font scale 1.
        int cardWidth = (width - margin * (cardLayouts.length + 1)) / cardLayouts.length;
        int cardHeight = Math.min(cardWidth, dp(200)) + dp(62f * uiScale());
        measureExact(artView, sceneWidth, sceneWidth);

        int rightWidth = twoColumn ? width - sceneWidth - margin * 3 : width - margin * 2;
        // Text sizes and the card text height are set again on every pass, because the narrow path
        // shrinks them on the same views; without this, leaving the narrow arrangement would keep
        // the small text.
        captionView.setTextSize(19f);
        measureExact(captionView, rightWidth, captionMinimum);
        // The visible button count is used both for the columns of a one-column button row and for
        // the rows of the stacked two-column button list.
        int buttonColumns = stopView.getVisibility() == VISIBLE ? 3 : 2;
        // Without two columns the buttons share one row, so each gets an equal slice of the width
        // minus the margins between them.
        if (!twoColumn) {
            rightWidth = (width - margin * (buttonColumns + 1)) / buttonColumns;
        }
        TextView[] topButtons = {listenView, readView, stopView};
        for (TextView button : topButtons) {
            button.setTextSize(16f);
            measureExact(button, rightWidth, buttonHeight);
        }
        for (LinearLayout card : cardLayouts) {
            TextView text = (TextView) card.getChildAt(card.getChildCount() - 1);
            text.setTextSize(15f);
            text.getLayoutParams().height = dp(54f * uiScale());
            measureExact(card, cardWidth, cardHeight);
        }
        feedbackView.setTextSize(18f);
        measureExact(feedbackView, width - margin * 2, dp(78f * uiScale()));

        // In two columns the top block is as tall as the taller of the scene and the caption plus
        // the stacked buttons; otherwise it is the scene, the caption and one button row stacked.
        // Five more margins and the card and feedback rows are then added.
        int height = twoColumn ? Math.max(sceneWidth, captionMinimum + buttonColumns * (buttonHeight + margin)) :
                sceneWidth + captionMinimum + buttonHeight + margin * 2;
        height += cardHeight + feedbackView.getMeasuredHeight() + margin * 5;
        setMeasuredDimension(width, height);
    }

    @Override
    public void onLayout(boolean changed,
                         int left,
                         int top,
                         int right,
                         int bottom) {
        // onLayout follows the same branch order as onMeasure so each child is placed by the
        // arrangement it was measured for.
        if (isVisualDialogue()) {
            layoutVisualWide();
            return;
        }
        if (narrowLayout) {
            layoutNarrow();
            return;
        }
        int margin = dp(8);
        int bottomY;
        if (twoColumn) {
            placeView(artView, margin, margin);
            placeView(captionView, artView.getRight() + margin, margin);
            placeView(listenView, captionView.getLeft(), captionView.getBottom() + margin);
            placeView(readView, captionView.getLeft(), listenView.getBottom() + margin);
            if (stopView.getVisibility() == VISIBLE) {
                placeView(stopView, captionView.getLeft(), readView.getBottom() + margin);
            }
            // The cards start below the taller of the scene and the last visible stacked button.
            bottomY = Math.max(artView.getBottom(),
                    stopView.getVisibility() == VISIBLE ? stopView.getBottom() : readView.getBottom());
        } else {
            // In one column the scene is centred horizontally using its measured width.
            placeView(artView, (getWidth() - artView.getMeasuredWidth()) / 2, margin);
            placeView(captionView, margin, artView.getBottom() + margin);
            placeView(listenView, margin, captionView.getBottom() + margin);
            placeView(readView, listenView.getRight() + margin, listenView.getTop());
            if (stopView.getVisibility() == VISIBLE) {
                placeView(stopView, readView.getRight() + margin, listenView.getTop());
            }
            bottomY = listenView.getBottom();
        }

        int cardX = margin;
        for (LinearLayout card : cardLayouts) {
            placeView(card, cardX, bottomY + margin);
            cardX += card.getMeasuredWidth() + margin;
        }
        // The feedback strip sits under the first card; all cards share one row and the same
        // measured height, so any card's bottom would give the same value.
        placeView(feedbackView, margin, cardLayouts[0].getBottom() + margin);
    }

    @Override
    public PointF getOffset() {
        return TouchUtils.getStartPoint(this);
    }

    @Override
    public PointF getTrailPoint(float radius) {
        return TouchUtils.getOffset(this, radius);
    }

    @Override
    public PointF getLeadPoint() {
        return null;
    }

    @Override
    public PointF getPointAt(float angle) {
        return TouchUtils.getPoint(this, angle);
    }

    @Override
    public void perform() {
        TouchUtils.clearGesture(this);
    }

    @Override
    public boolean isAnimated() {
        return TouchUtils.isLongPress(this);
    }

    /**
     * Cards are always accepted, plus whichever single view getView() currently points at.
     */
    @Override
    public boolean accepts(View view) {
        for (LinearLayout card : cardLayouts) {
            if (view == card) {
                return true;
            }
        }
        return getView() == view;
    }

    /**
     * Picks the one child to point the user at next. It returns null while not ready or while
     * speaking, the scene before the boundary, the stop button for an unstopped "boundary"
     * dialogue, then the listen button if an accepted choice is not yet answered, else null.
     */
    @Override
    public View getView() {
        if (!controller.isReady() || controller.isSpeaking()) {
            return null;
        }
        if (!controller.isBoundary()) {
            return artView;
        }
        if (data.optString("kind").equals("boundary") && !controller.isStopped()) {
            return stopView;
        }
        return isAccepted() && !controller.isAnswered() ? listenView : null;
    }

    @Override
    public boolean isActive() {
        return true;
    }

    /**
     * Stores a new maximum width, treating zero or negative as unlimited. It returns false and
     * skips relayout when the value is unchanged, otherwise it forces layout up the tree so
     * onMeasure can pick a new arrangement.
     */
    @Override
    public boolean accepts(int newMaxWidth) {
        if (newMaxWidth <= 0) {
            newMaxWidth = Integer.MAX_VALUE;
        }
        if (newMaxWidth == maxWidth) {
            return false;
        }
        maxWidth = newMaxWidth;
        LayoutRequester.forceLayoutUpTree(this);
        return true;
    }

    /**
     * Clears the press on every card and marks the gesture consumed, so later events of this
     * gesture are dropped until the next ACTION_DOWN.
     */
    public void resetTouch() {
        pressedIndex = -1;
        touchConsumed = true;
        for (LinearLayout card : cardLayouts) {
            card.setPressed(false);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        // A down on a card while the controller is ready is claimed here and never passed to
        // children. Returning true keeps the rest of the gesture coming to this view, and the card
        // is clicked manually on ACTION_UP.
        if (action == MotionEvent.ACTION_DOWN) {
            touchConsumed = false;
            pressedIndex = controller.isReady() ?
                    cardIndexAt(event.getX(), event.getY()) : -1;
            touchDownX = event.getX();
            touchDownY = event.getY();
            if (pressedIndex >= 0) {
                cardLayouts[pressedIndex].setPressed(true);
                return true;
            }
        }
        // A second pointer or a drag past the touch slop cancels the card press.
        if (action == MotionEvent.ACTION_POINTER_DOWN ||
                (pressedIndex >= 0 && action == MotionEvent.ACTION_MOVE &&
                    Math.hypot(event.getX() - touchDownX, event.getY() - touchDownY) > touchSlop)) {
            resetTouch();
            // Children that may be tracking the gesture get a copied event turned into
            // ACTION_CANCEL; the copy is recycled after dispatch.
            MotionEvent cancel = MotionEvent.obtain(event);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.dispatchTouchEvent(cancel);
            cancel.recycle();
            return true;
        }
        if (action == MotionEvent.ACTION_CANCEL) {
            resetTouch();
            return super.dispatchTouchEvent(event);
        }
        // After a cancel or a finished card tap, remaining events of the gesture are swallowed.
        if (touchConsumed) {
            return true;
        }
        if (pressedIndex >= 0) {
            // A click fires only if the controller is still ready and the finger lifts inside the
            // same card it went down on; resetTouch runs first so the press state is cleared
            // before the click changes anything.
            if (action == MotionEvent.ACTION_UP) {
                int index = pressedIndex;
                boolean click = controller.isReady() &&
                        cardIndexAt(event.getX(), event.getY()) == index;
                resetTouch();
                if (click) {
                    cardLayouts[index].performClick();
                }
            }
            return true;
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Hit-tests in this view's coordinates against each card's bounds, with the left and top edges
     * inside and the right and bottom edges outside; it returns the first match or -1.
     */
    private int cardIndexAt(float x, float y) {
        for (int index = 0; index < cardLayouts.length; ++index) {
            View view = cardLayouts[index];
            if (x >= view.getLeft() && x < view.getRight() &&
                    y >= view.getTop() && y < view.getBottom()) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Forces both dimensions; the width is clamped to at least 1 so a negative value from tight
     * margins still yields a valid spec.
     */
    private void measureExact(View view, int width, int height) {
        view.measure(MeasureSpec.makeMeasureSpec(Math.max(1, width), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    private void placeView(View view, int left, int top) {
        view.layout(left, top, left + view.getMeasuredWidth(), top + view.getMeasuredHeight());
    }

    /**
     * The return value reports acceptance but the click listener ignores it. Before the boundary a
     * tap only calls setListening(false); an unstopped "boundary" dialogue refuses choices;
     * otherwise answered is cleared so a visual caption goes back to its short form.
     */
    private boolean chooseCard(int index) {
        if (!controller.isReady()) {
            return false;
        }
        if (!controller.isBoundary()) {
            controller.setListening(false);
            return false;
        }
        if (data.optString("kind").equals("boundary") && !controller.isStopped()) {
            return false;
        }
        answered = false;
        boolean accepted = controller.chooseOption(index);
        refresh();
        return accepted;
    }

    /**
     * Recomputes every child's state from the controller. It is called after each action and at
     * construction, and ends with invalidate() so the panel redraws.
     */
    public void refresh() {
        boolean ready = controller.isReady();
        boolean accepted = isAccepted();
        artView.setEnabled(ready || controller.isSpeaking());
        listenView.setEnabled(ready || controller.isSpeaking());
        // The listen label shows "stop" while speaking, "reply" once an accepted card is chosen,
        // and "listen" otherwise.
        listenView.setText(controller.isSpeaking() ? labels.optString("stop") :
                accepted ? labels.optString("reply") : labels.optString("listen"));
        readView.setEnabled(ready);
        // The read button is selected when answered for an accepted choice, or when at the
        // boundary otherwise.
        readView.setSelected(accepted ? controller.isAnswered() : controller.isBoundary());
        stopView.setEnabled(ready && controller.isBoundary() && !controller.isStopped());
        stopView.setSelected(controller.isStopped());
        stopView.setText(controller.isStopped() ? labels.optString("stopped") :
                labels.optString("stopAction"));
        for (int index = 0; index < cardLayouts.length; ++index) {
            cardLayouts[index].setEnabled(ready);
            cardLayouts[index].setSelected(controller.getSelectedIndex() == index);
            cardLayouts[index].setAlpha(ready ? 1f : 0.76f);
        }
        // With no choice the feedback asks the user to choose. Visual dialogues then show a string
        // resource or a fixed retry line; others show the exchange's "reply" or "repair".
        feedbackView.setText(controller.getSelectedIndex() < 0 ? labels.optString("choose") :
                isVisualDialogue() ? (accepted ?
                        getContext().getString(R.string.zz_forest_dialogue_read_reply) :
                        "换个说法，再试试") :
                (accepted ? exchange.optString("reply") : exchange.optString("repair")));
        if (isVisualDialogue()) {
            readView.setText(answered ? "看完了" : "看台词");
            // For a wrong or missing choice, the full visual text is the opening followed by
            // numbered card texts; with two cards it reads opening, blank line, "1. " first text,
            // blank line, "2. " second text.
            String fullText = accepted ? exchange.optString("reply") :
                    exchange.optString("opening");
            if (!accepted) {
                JSONArray cards = exchange.optJSONArray("cards");
                for (int index = 0; index < cards.length(); ++index) {
                    fullText += "\n\n" + (index + 1) + ". " +
                            cards.optJSONObject(index).optString("text");
                }
            }
            captionView.setText(answered ? fullText : exchange.optString("displayOpening387"));
            // The spoken description falls back to the dialogue-level "repair" when the exchange
            // has none.
            feedbackView.setContentDescription(controller.getSelectedIndex() < 0 ?
                    labels.optString("choose") :
                    accepted ? exchange.optString("reply") :
                            exchange.optString("repair", data.optString("repair")));
        }
        feedbackView.setEnabled(ready && accepted);
        feedbackView.setSelected(controller.isAnswered());
        if (isVisualDialogue()) {
            feedbackView.setBackgroundColor(android.graphics.Color.TRANSPARENT);
            feedbackView.setClickable(ready && accepted);
            feedbackView.setFocusable(ready && accepted);
        }
        // The scene swaps to the chosen card's picture only in non-visual dialogues, when progress
        // is at least zero and the choice is accepted; otherwise it shows the exchange picture.
        artView.setImageDrawable(!isVisualDialogue() && controller.getProgress() >= 0f &&
                accepted ? cardArt[controller.getSelectedIndex()] : artDrawable);
        invalidate();
    }

    /**
     * Buttons are added as children here, so the constructor does not add them again. performClick
     * does not check enabled state, so the listener repeats that check.
     */
    private TextView createButton(String text, String tag, Runnable action) {
        TextView button = createText(text, 16);
        button.setTag(tag);
        button.setFocusable(true);
        button.setClickable(true);
        button.setBackground(new ButtonBackground(button, false, false));
        button.setOnClickListener(view -> {
            if (view.isEnabled()) {
                action.run();
            }
        });
        addView(button);
        return button;
    }

    /**
     * Shared text defaults: centred, at most three lines, themed ink colour and font, and no extra
     * font padding, which callers override per mode.
     */
    private TextView createText(String text, int sp) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setTypeface(androidx.core.content.res.ResourcesCompat.getFont(getContext(), R.font.zz_misans_medium));
        view.setTextSize(sp);
        view.setTextColor(getContext().getColor(R.color.zz_guided_ink));
        view.setGravity(Gravity.CENTER);
        view.setPadding(dp(6), dp(4), dp(6), dp(4));
        view.setMaxLines(3);
        view.setIncludeFontPadding(false);
        return view;
    }

    /**
     * Narrow layout, chosen when maxWidth is under dp(500): a small scene beside the caption, then
     * one button row, one card row and the feedback. Buttons and cards are measured twice, first
     * at natural height to find the tallest and then all at that shared height.
     */
    public final void measureNarrow(int widthSpec) {
        int width = MeasureSpec.getSize(widthSpec);
        int margin = dp(4);
        int artSize = dp(64);
        measureExact(artView, artSize, artSize);
        captionView.setTextSize(14f);
        measureText(captionView, width - artSize - margin * 3);
        captionHeight = Math.max(artSize, captionView.getMeasuredHeight());

        int buttonCount = stopView.getVisibility() == VISIBLE ? 3 : 2;
        int topButtonWidth = (width - margin * (buttonCount + 1)) / buttonCount;
        int topButtonHeight = dp(48);
        TextView[] buttons = {listenView, readView, stopView};
        for (TextView button : buttons) {
            button.setTextSize(14f);
            measureText(button, topButtonWidth);
            topButtonHeight = Math.max(topButtonHeight, button.getMeasuredHeight());
        }
        for (TextView button : buttons) {
            measureExact(button, topButtonWidth, topButtonHeight);
        }

        int cardWidth = (width - margin * (cardLayouts.length + 1)) / cardLayouts.length;
        int cardHeight = dp(64);
        for (LinearLayout card : cardLayouts) {
            TextView text = (TextView) card.getChildAt(card.getChildCount() - 1);
            text.setTextSize(13f);
            text.setBackgroundColor(Color.TRANSPARENT);
            measureText(text, cardWidth - card.getPaddingLeft() - card.getPaddingRight());
            // Writing the measured height into the text's layout params makes the card's
            // LinearLayout give the text that height, leaving the rest to the weighted picture.
            text.getLayoutParams().height = text.getMeasuredHeight();
            // Each card is at least dp(64) tall, or its text height plus dp(40) for the picture,
            // whichever is larger.
            cardHeight = Math.max(cardHeight, text.getMeasuredHeight() + dp(40));
        }
        for (LinearLayout card : cardLayouts) {
            measureExact(card, cardWidth, cardHeight);
        }
        feedbackView.setTextSize(13f);
        measureText(feedbackView, width - margin * 2);
        // Five margins: top, under the caption row, under the buttons, under the cards and at the
        // bottom.
        setMeasuredDimension(width, captionHeight + topButtonHeight + cardHeight +
                feedbackView.getMeasuredHeight() + margin * 5);
    }

    public final void layoutNarrow() {
        int margin = dp(4);
        placeView(artView, margin, margin);
        placeView(captionView, artView.getRight() + margin, margin);
        // Buttons go below the taller of the scene and caption, using the height stored during
        // measuring.
        int y = margin * 2 + captionHeight;
        placeView(listenView, margin, y);
        placeView(readView, listenView.getRight() + margin, y);
        if (stopView.getVisibility() == VISIBLE) {
            placeView(stopView, readView.getRight() + margin, y);
        }
        y = listenView.getBottom() + margin;
        int x = margin;
        for (LinearLayout card : cardLayouts) {
            placeView(card, x, y);
            x += card.getMeasuredWidth() + margin;
        }
        placeView(feedbackView, margin, cardLayouts[0].getBottom() + margin);
    }

    /**
     * Fixes the width and leaves the height unspecified, so the text reports its natural wrapped
     * height.
     */
    public final void measureText(TextView view, int width) {
        view.measure(MeasureSpec.makeMeasureSpec(Math.max(1, width), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
    }

    /**
     * Converts dp to pixels, rounding to the nearest pixel; at density 2.5, dp(8) = 20.
     */
    private int dp(float value) {
        return Math.round(value * density);
    }

    /**
     * Font scale clamped to at least 1, so heights grow with large system fonts but never shrink
     * below their base size.
     */
    private float uiScale() {
        float scale = getResources().getConfiguration().fontScale;
        return Math.max(1f, scale);
    }

    /**
     * Passes the exchange's "accepted" array and the controller's selected index to
     * TranslationValidator.containsInt.
     */
    public final boolean isAccepted() {
        return TranslationValidator.containsInt(exchange.optJSONArray("accepted"),
                controller.getSelectedIndex());
    }

    /**
     * optBoolean gives false when the key is missing, so plain dialogues need no flag.
     */
    public final boolean isVisualDialogue() {
        return data.optBoolean("visualDialogue387");
    }

    /**
     * Visual dialogue measuring. The wide side-by-side form is used only before answering, at
     * widths of at least dp(900) with maxWidth at least dp(280); otherwise cards form a grid of up
     * to three columns when narrow, or one column.
     */
    public final void measureVisual(int widthSpec) {
        int width = MeasureSpec.getSize(widthSpec);
        boolean narrow = maxWidth < dp(500);
        int margin = dp(narrow ? 4 : 8);
        gap = margin;
        twoColumn = true;
        wideLayout = !answered && width >= dp(900) && maxWidth >= dp(280);
        if (wideLayout) {
            measureWide(width, margin);
            return;
        }
        columnCount = narrow ? Math.min(3, cardLayouts.length) : 1;
        boolean desktop = !narrow && width >= dp(600);
        captionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, desktop ?
                getResources().getDimension(R.dimen.zz_forest_dialogue_caption_roomy) :
                15f * getResources().getDisplayMetrics().scaledDensity);
        // The scene size is dp(100) or dp(72) when narrow depending on width, a dimension resource
        // on roomy screens, and dp(84) or dp(96) otherwise depending on font scale.
        int artSize = narrow ?
                dp(width >= dp(600) ? 100 : 72) :
                desktop ? getResources().getDimensionPixelSize(
                        R.dimen.zz_forest_dialogue_art_roomy) :
                        dp(uiScale() > 1.3f ? 84 : 96);
        measureExact(artView, Math.min(width - margin * 2, artSize), artSize);
        // Once answered, the picture is hidden, so the caption takes the full width instead of the
        // space beside it.
        captionView.measure(MeasureSpec.makeMeasureSpec(answered ? width - margin * 2 :
                        width - artView.getMeasuredWidth() - margin * 3, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int buttonHeight = Math.max(dp(48), dp(32f * uiScale()));
        listenView.setTextSize(14f);
        readView.setTextSize(14f);
        measureExact(listenView, (width - margin * 3) / 2, buttonHeight);
        measureExact(readView, (width - margin * 3) / 2, buttonHeight);
        int cardWidth = (width - margin * (columnCount + 1)) / columnCount;
        int cardHeight = dp(48);
        for (LinearLayout card : cardLayouts) {
            // In visual dialogues no picture is added, so the text is child 0.
            TextView text = (TextView) card.getChildAt(0);
            text.setTextSize(TypedValue.COMPLEX_UNIT_PX, desktop ?
                    getResources().getDimension(R.dimen.zz_forest_dialogue_choice_roomy) :
                    14f * getResources().getDisplayMetrics().scaledDensity);
            card.getChildAt(0).setBackgroundColor(Color.TRANSPARENT);
            // Cards are measured at natural height first, and then all are forced to the tallest
            // plus dp(4) so grid rows line up.
            card.measure(MeasureSpec.makeMeasureSpec(cardWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            cardHeight = Math.max(cardHeight, card.getMeasuredHeight() + dp(4));
        }
        for (LinearLayout card : cardLayouts) {
            measureExact(card, cardWidth, cardHeight);
        }
        feedbackView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimension(R.dimen.zz_forest_dialogue_feedback));
        measureText(feedbackView, width - margin * 2);
        measureExact(feedbackView, width - margin * 2,
                Math.max(dp(48), feedbackView.getMeasuredHeight()));
        int imageColumnHeight = answered ? captionView.getMeasuredHeight() :
                Math.max(artSize, captionView.getMeasuredHeight());
        // Ceiling division: 5 cards in 3 columns gives (5 + 2) / 3 = 2 rows.
        int cardRows = (cardLayouts.length + columnCount - 1) / columnCount;
        // Margins: one at the top, one above the buttons, one per card row, one above the feedback
        // and one at the bottom, giving cardRows + 4.
        int height = imageColumnHeight + buttonHeight + cardHeight * cardRows +
                feedbackView.getMeasuredHeight() + margin * (cardRows + 4);
        setMeasuredDimension(width, height);
    }

    /**
     * Wide visual form: a left column with the scene above the caption and a right column with the
     * buttons, stacked cards and feedback. For example, a width of 2000 px at density 2 gives
     * artColumnWidth = min(720, 680) = 680.
     */
    public final void measureWide(int width, int margin) {
        artColumnWidth = Math.min(dp(360), Math.round(width * 0.34f));
        int rightWidth = width - artColumnWidth - margin * 3;
        int artSize = Math.min(getResources().getDimensionPixelSize(
                R.dimen.zz_forest_dialogue_art_roomy), artColumnWidth - margin * 2);
        measureExact(artView, artSize, artSize);
        captionView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimension(R.dimen.zz_forest_dialogue_caption_roomy));
        measureText(captionView, artColumnWidth - margin * 2);
        int buttonHeight = Math.max(dp(48), dp(32f * uiScale()));
        listenView.setTextSize(14f);
        readView.setTextSize(14f);
        measureExact(listenView, (rightWidth - margin) / 2, buttonHeight);
        measureExact(readView, (rightWidth - margin) / 2, buttonHeight);
        int cardHeight = dp(48);
        for (LinearLayout card : cardLayouts) {
            TextView text = (TextView) card.getChildAt(0);
            text.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    getResources().getDimension(R.dimen.zz_forest_dialogue_choice_roomy));
            card.measure(MeasureSpec.makeMeasureSpec(rightWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            cardHeight = Math.max(cardHeight, card.getMeasuredHeight() + dp(4));
        }
        for (LinearLayout card : cardLayouts) {
            measureExact(card, rightWidth, cardHeight);
        }
        feedbackView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimension(R.dimen.zz_forest_dialogue_feedback));
        measureText(feedbackView, rightWidth);
        measureExact(feedbackView, rightWidth,
                Math.max(dp(48), feedbackView.getMeasuredHeight()));
        // The height is that of the taller column; the right column counts each card plus a margin
        // below it.
        int height = Math.max(artSize + captionView.getMeasuredHeight() + margin * 3,
                buttonHeight + cardLayouts.length * (cardHeight + margin) +
                        feedbackView.getMeasuredHeight() + margin * 3);
        setMeasuredDimension(width, height);
    }

    /**
     * Places the visual grid form, or hands off to layoutVisualStacked when the wide form was
     * measured.
     */
    public final void layoutVisualWide() {
        int x = gap;
        int y = gap;
        if (wideLayout) {
            layoutVisualStacked(gap);
            return;
        }
        // The scene is made invisible rather than gone when answered, so it keeps its measured
        // size while the caption moves to the left edge.
        artView.setVisibility(answered ? INVISIBLE : VISIBLE);
        placeView(artView, x, y);
        // Before answering, the caption sits beside the scene, vertically centred on it; Math.max
        // stops a caption taller than the scene from starting above the top margin.
        placeView(captionView, answered ? x : artView.getRight() + gap,
                answered ? y : Math.max(y, y + (artView.getMeasuredHeight() -
                        captionView.getMeasuredHeight()) / 2));
        y = answered ? captionView.getBottom() : Math.max(artView.getBottom(),
                captionView.getBottom());
        placeView(listenView, x, y + gap);
        placeView(readView, listenView.getRight() + gap, listenView.getTop());
        y = listenView.getBottom();
        for (int index = 0; index < cardLayouts.length; ++index) {
            LinearLayout card = cardLayouts[index];
            // Grid position comes from the card index: with 3 columns, index 4 lands in column 4 %
            // 3 = 1 and row 4 / 3 = 1.
            int cardX = x + (index % columnCount) * (card.getMeasuredWidth() + gap);
            int cardY = y + gap + (index / columnCount) *
                    (cardLayouts[index].getMeasuredHeight() + gap);
            placeView(card, cardX, cardY);
        }
        int last = cardLayouts.length - 1;
        placeView(feedbackView, x, cardLayouts[last].getBottom() + gap);
    }

    /**
     * The scene is made visible again because the grid form may have hidden it, and it is centred
     * within the left column.
     */
    public final void layoutVisualStacked(int margin) {
        int x = margin;
        int y = margin;
        artView.setVisibility(VISIBLE);
        placeView(artView, (artColumnWidth - artView.getMeasuredWidth()) / 2, y);
        placeView(captionView, x, artView.getBottom() + margin);
        x = artColumnWidth + margin;
        placeView(listenView, x, y);
        placeView(readView, listenView.getRight() + margin, y);
        y = listenView.getBottom() + margin;
        for (LinearLayout card : cardLayouts) {
            placeView(card, x, y);
            y = card.getBottom() + margin;
        }
        placeView(feedbackView, x, y);
    }

    /**
     * Dialogue state and actions the view depends on; every control in the panel is enabled,
     * labelled and wired through these calls.
     */
    public interface DialogueController {
        boolean isReady();

        float getProgress();

        int getSelectedIndex();

        boolean chooseOption(int index);

        boolean isSpeaking();

        boolean setListening(boolean accepted);

        boolean isBoundary();

        boolean isStopped();

        boolean finishBoundary();

        boolean setReading(boolean accepted);

        void stopSpeaking();

        boolean isAnswered();
    }
}
