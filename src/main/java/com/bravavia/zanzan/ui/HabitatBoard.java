/*
 * Draws and drives a card-matching board as one ViewGroup: a prompt, a visitor button, a row of
 * destination slots, a grid of cards, three action buttons and a footer hint. All game state comes
 * from the HabitatController; the "values" array of its state maps each slot to a card index, and
 * a negative value means the slot is empty. Every click or drop first calls a controller method
 * and then refreshViews(), which pulls the new state into each child's enabled, selected and
 * description fields and redraws it. Touch input is taken over in dispatchTouchEvent. It finds the
 * pressed child, tracks a card drag, and turns a short tap into performClick. Losing window focus
 * cancels the gesture, stops any running check or playback, and disables the interactive controls.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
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

import androidx.core.content.res.ResourcesCompat;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lays out its children by hand in a fixed vertical order, and the height computed in onMeasure
 * must match that order.
 */
public final class HabitatBoard extends ViewGroup {
    /**
     * The board asks state() for a JSON object with a "values" array and a "heard" flag, and uses
     * getProgress() only to highlight a slot while isRunning() is true. moveCard(-1, slot) is how
     * the remove button empties a slot. The boolean results of moveCard and selectCard are
     * ignored.
     */
    public interface HabitatController {
        JSONObject state();
        float getProgress();
        boolean isRunning();
        boolean canListen();
        void source();
        void hear();
        void run();
        void stop();
        boolean selectCard(int index);
        boolean moveCard(int card, int position);
        int getSelectedIndex();
    }

    // One self-drawn control; kind 0 is a slot, 1 a card, 2 hear, 3 run, 4 the visitor, 5 remove.
    public final class HabitatSlot extends View {
        public final int kind;
        /**
         * For a slot this is its position, for a card it indexes cards and cardDrawables, and for
         * the buttons it is always 0.
         */
        public final int index;
        public HabitatSlot(Context context, int kind, int index) {
            super(context);
            this.kind = kind;
            this.index = index;
            setFocusable(true);
            setClickable(true);
        }
        /**
         * Shares the board's single Paint with every other child, so each branch sets its own
         * style, size and color before drawing.
         */
        @Override public void onDraw(Canvas canvas) {
            float w = getWidth(), h = getHeight();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(isSelected() ? 0xffd7e8c7 : 0xfff6ecd3);
            canvas.drawRoundRect(dp(3), dp(3), w - dp(3), h - dp(3), dp(12), dp(12), paint);
            // The activated state is set only while a card is dragged over a slot, so the outline
            // also marks the current drop target.
            if (isSelected() || isPressed() || isFocused() || isActivated()) {
                paint.setColor(0xff4e7955);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(dp(2));
                canvas.drawRoundRect(dp(3), dp(3), w - dp(3), h - dp(3), dp(12), dp(12), paint);
                paint.setStyle(Paint.Style.FILL);
            }
            paint.setTextAlign(Paint.Align.CENTER);
            // Text grows with the system font scale but never drops below 12dp. A scale of 0.85
            // still gives 12dp, and 1.5 gives 18dp.
            paint.setTextSize(dp(12) * Math.max(1f, getResources().getConfiguration().fontScale));
            paint.setColor(isEnabled() ? 0xff3d5847 : 0xff8f917d);
            if (kind == 0) {
                // Reads this slot's entry fresh on every draw, so the slot shows new content only
                // when refreshViews or the drag code invalidates it.
                int card = controller.state().optJSONArray("values").optInt(index);
                // A card index picks the matching drawable. Any negative value draws a plus sign
                // instead, marking an empty slot.
                if (card >= 0) drawCentered(canvas, cardDrawables[card], w / 2, dp(27), dp(44));
                else {
                    paint.setStrokeWidth(dp(2));
                    canvas.drawLine(w / 2 - dp(7), dp(27), w / 2 + dp(7), dp(27), paint);
                    canvas.drawLine(w / 2, dp(20), w / 2, dp(34), paint);
                }
                // Slot numbers shown to the user start at 1, so index 0 is labelled "条件1".
                canvas.drawText("条件" + (index + 1), w / 2, h - dp(9), paint);
            } else if (kind == 1) {
                drawCentered(canvas, cardDrawables[index], w * 0.24f, h / 2, dp(58));
                canvas.drawText(cardLabel(index), w * 0.70f, h * 0.58f, paint);
            } else if (kind == 4) {
                drawCentered(canvas, visitorDrawable, w * 0.22f, h / 2, dp(62));
                canvas.drawText(controller.isRunning() ? "点此停止" : "听听这一页", w * 0.66f, h * 0.56f, paint);
            } else {
                // Kinds 2 and 5 have fixed labels. Kind 3, the run button, switches its label
                // between stop and check depending on whether the controller is running.
                String label = kind == 2 ? "听这张" : kind == 5 ? "移出" : controller.isRunning() ? "停止" : "检查";
                paint.setTextSize(dp(11) * Math.max(1f, getResources().getConfiguration().fontScale));
                // Above a font scale of 1.3 the icon moves to the top center and the label to the
                // bottom. At 1.5, for example, the icon sits at (w/2, 18dp). Otherwise the icon
                // sits at 18% of the width and the label at 64%.
                boolean accessibleControl = getResources().getConfiguration().fontScale > 1.3f;
                canvas.drawText(label, accessibleControl ? w / 2 : w * 0.64f, accessibleControl ? h - dp(8) : h * 0.62f, paint);
                float cx = accessibleControl ? w / 2 : w * 0.18f;
                float cy = accessibleControl ? dp(18) : h / 2;
                paint.setStrokeWidth(dp(2));
                if (kind == 2) {
                    canvas.drawRect(cx - dp(7), cy - dp(4), cx - dp(3), cy + dp(4), paint);
                    Path speaker = new Path();
                    speaker.moveTo(cx - dp(3), cy - dp(4));
                    speaker.lineTo(cx + dp(3), cy - dp(9));
                    speaker.lineTo(cx + dp(3), cy + dp(9));
                    speaker.lineTo(cx - dp(3), cy + dp(4));
                    speaker.close();
                    canvas.drawPath(speaker, paint);
                    paint.setStyle(Paint.Style.STROKE);
                    // The open arc sweeps from -60 to +60 degrees to the right of the speaker
                    // body.
                    canvas.drawArc(cx, cy - dp(9), cx + dp(12), cy + dp(9), -60, 120, false, paint);
                } else if (kind == 5) {
                    paint.setStyle(Paint.Style.STROKE);
                    canvas.drawRoundRect(cx - dp(8), cy - dp(8), cx + dp(8), cy + dp(8), dp(3), dp(3), paint);
                    canvas.drawLine(cx - dp(4), cy, cx + dp(4), cy, paint);
                } else if (controller.isRunning()) canvas.drawRect(cx - dp(7), cy - dp(7), cx + dp(7), cy + dp(7), paint);
                else {
                    paint.setStyle(Paint.Style.STROKE);
                    canvas.drawCircle(cx - dp(2), cy - dp(2), dp(6), paint);
                    canvas.drawLine(cx + dp(2), cy + dp(3), cx + dp(8), cy + dp(9), paint);
                }
            }
            // Leaves the shared paint in fill style for the next child that draws with it.
            paint.setStyle(Paint.Style.FILL);
        }
    }

    /**
     * Stays the only source of game state, so the board keeps no copy of the slots or the
     * selection.
     */
    public final HabitatController controller;
    /**
     * Holds the page config as passed in. It must contain the "initial" and "cards" arrays, whose
     * lengths fix the number of slots and cards.
     */
    public final JSONObject config;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public final TextView promptView;
    public final Drawable visitorDrawable;
    public final Drawable[] cardDrawables;
    public final HabitatSlot visitorButton;
    public final HabitatSlot[] initialSlots;
    public final HabitatSlot[] cardSlots;
    public final HabitatSlot hearButton;
    public final HabitatSlot runButton;
    public final HabitatSlot removeButton;
    public final TextView footerView;
    /**
     * Set again on every measure pass and read by onLayout, so it is valid only after onMeasure
     * has run.
     */
    public int columns;
    public int footerHeight;
    /**
     * Holds the text shown in the footer. When it is empty, refreshViews shows a hint derived from
     * the state instead.
     */
    public String message = "";
    /**
     * Holds the raw text that was passed to setMessage, and this becomes the footer's content
     * description while a message is shown.
     */
    public String messageKey = "";
    public int promptHeight;
    /**
     * Gates every listener and touch path. onWindowFocusChanged updates it.
     */
    public boolean windowFocused = true;

    /**
     * Adds the children in the order prompt, visitor, slots, cards, hear, run, remove, footer. On
     * ACTION_DOWN, when child bounds overlap, the hit test picks the last matching child in this
     * order.
     */
    public HabitatBoard(Context context, JSONObject niche, HabitatController niches) {
        super(context);
        columns = 2;
        config = niche;
        controller = niches;
        setTag("habitat262-panel");
        // ViewGroups skip onDraw by default. Without this call the rounded background would not be
        // painted.
        setWillNotDraw(false);

        promptView = createLabel(context, 14);
        String referencePrompt = niche.optString("displayPrompt");
        // Only the visible text is shortened by these phrase replacements. The content description
        // on the next lines keeps the full prompt from the config.
        referencePrompt = referencePrompt.replace("按资料摆好条件图：", "");
        referencePrompt = referencePrompt.replace("摆出写明的条件，留下还不知道的部分", "按资料摆，没写的留待查");
        referencePrompt = referencePrompt.replace("饮水碗可以替代鱼生活的水体吗", "饮水碗能当小鱼的家吗？");
        referencePrompt = referencePrompt.replace("用资料里的条件图拼出一张卡", "按资料，拼出条件卡");
        promptView.setText(referencePrompt);
        promptView.setContentDescription(niche.optString("displayPrompt"));
        addView(promptView);

        // With the visualHabitat414 flag set, old picture ids are translated through
        // mapLegacyPicture. Otherwise the key is used as it is.
        String homePictureKey = niche.optBoolean("visualHabitat414") ?
                mapLegacyPicture(niche.optString("visitorPicture262")) : niche.optString("visitorPicture262");
        visitorDrawable = new ResourceDrawable(context, homePictureKey);
        visitorButton = new HabitatSlot(context, 4, 0);
        visitorButton.setTag("bi-source");
        // Checks only window focus and not canInteract, so the visitor can still stop a run while
        // canListen() is false. It toggles between stop and source.
        visitorButton.setOnClickListener(v -> {
            if (!windowFocused) return;
            clearPrompts();
            if (controller.isRunning()) controller.stop();
            else if (controller.canListen()) controller.source();
            refreshViews();
        });
        addView(visitorButton);

        // Only the length of "initial" is used here. It gives one destination slot per entry.
        JSONArray initialCards = niche.optJSONArray("initial");
        initialSlots = new HabitatSlot[initialCards.length()];
        for (int i = 0; i < initialSlots.length; i++) {
            initialSlots[i] = new HabitatSlot(context, 0, i);
            initialSlots[i].setTag("bi-dest:" + i);
            final int destination = i;
            initialSlots[i].setOnClickListener(v -> {
                if (!canInteract()) return;
                clearPrompts();
                // Moves whatever card is selected now into this slot. The controller's result is
                // not checked, and refreshViews shows whatever state follows.
                controller.moveCard(controller.getSelectedIndex(), destination);
                refreshViews();
            });
            addView(initialSlots[i]);
        }

        JSONArray cardConfig = niche.optJSONArray("cards");
        cardSlots = new HabitatSlot[cardConfig.length()];
        cardDrawables = new Drawable[cardConfig.length()];
        for (int i = 0; i < cardSlots.length; i++) {
            String pictureKey = cardConfig.optJSONObject(i).optString("picture262");
            // With the flag set, the v262 prefix is rewritten first and the result then goes
            // through mapLegacyPicture. That mapping only knows v199 ids, so a rewritten key
            // passes through unchanged.
            if (niche.optBoolean("visualHabitat414") && pictureKey.startsWith("v262:")) {
                pictureKey = pictureKey.replace("v262:", "habitat20261015:");
            }
            pictureKey = niche.optBoolean("visualHabitat414") ? mapLegacyPicture(pictureKey) : pictureKey;
            cardDrawables[i] = new ResourceDrawable(context, pictureKey);
            cardSlots[i] = new HabitatSlot(context, 1, i);
            cardSlots[i].setTag("bi-card:" + i);
            final int choice = i;
            cardSlots[i].setOnClickListener(v -> {
                if (!canInteract()) return;
                clearPrompts();
                controller.selectCard(choice);
                refreshViews();
            });
            addView(cardSlots[i]);
        }

        hearButton = new HabitatSlot(context, 2, 0);
        hearButton.setTag("bi-hear");
        hearButton.setOnClickListener(v -> {
            if (!canInteract()) return;
            clearPrompts();
            controller.hear();
            refreshViews();
        });
        addView(hearButton);

        runButton = new HabitatSlot(context, 3, 0);
        runButton.setTag("bi-run");
        runButton.setOnClickListener(v -> {
            // Like the visitor button, this bypasses canInteract so a running check can always be
            // stopped. Otherwise it starts run().
            if (!windowFocused) return;
            clearPrompts();
            if (controller.isRunning()) controller.stop();
            else if (controller.canListen()) controller.run();
            refreshViews();
        });
        addView(runButton);

        removeButton = new HabitatSlot(context, 5, 0);
        removeButton.setTag("bi-remove");
        removeButton.setOnClickListener(v -> {
            if (!canInteract()) return;
            // Finds the first slot that holds the selected card and empties it. For example, with
            // values [2, -1, 0] and card 0 selected, it calls moveCard(-1, 2). If no slot matches,
            // it only refreshes.
            JSONArray current = controller.state().optJSONArray("values");
            for (int i = 0; i < initialSlots.length; i++) if (current.optInt(i) == controller.getSelectedIndex()) {
                clearPrompts();
                controller.moveCard(-1, i);
                break;
            }
            refreshViews();
        });
        addView(removeButton);

        footerView = createLabel(context, 12);
        footerView.setTag("bi-drag");
        // Makes screen readers announce footer changes without interrupting speech in progress.
        footerView.setAccessibilityLiveRegion(ACCESSIBILITY_LIVE_REGION_POLITE);
        addView(footerView);
        // Brings every child's enabled, selected and description state in line with the controller
        // before the first draw.
        refreshViews();
    }

    // Maps legacy picture ids to the current habitat sprite keys.
    public static String mapLegacyPicture(String id) {
        String[] old = {"v199:home:1", "v199:home:2", "v199:resources:0", "v199:resources:1",
                "v199:resources:2", "v199:water:3", "v199:pondlife:0", "v199:birds:0", "v199:home:0"};
        String[] icon = {"habitatprops20261015:box", "habitatprops20261015:ball", "habitatprops20261015:waterbowl",
                "habitatprops20261015:kibble", "habitatprops20261015:perch", "habitatprops20261015:aquarium",
                "habitatanimals20261015:fish", "habitatanimals20261015:bird", "habitatanimals20261015:cat"};
        for (int i = 0; i < old.length; i++) if (old[i].equals(id)) return icon[i];
        return id;
    }

    /**
     * Holds the current finger position, where the dragged card preview is drawn.
     */
    public float paintedX;
    public float paintedY;
    /**
     * Holds the card under the finger since ACTION_DOWN, or -1 if the press did not start on a
     * card. Only cards can be dragged.
     */
    public int dragIndex = -1;
    /**
     * Holds the down position, used to measure movement against the touch slop.
     */
    public float downX;
    public float downY;
    public boolean dragging;
    /**
     * Holds a snapshot of selection and state taken at ACTION_DOWN. Any change during the gesture
     * cancels it.
     */
    public String downStateKey;

    /**
     * Paints the board's rounded background. This runs before the children are drawn.
     */
    @Override public void onDraw(Canvas canvas) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xfffff8e4);
        canvas.drawRoundRect(0, 0, getWidth(), getHeight(), dp(16), dp(16), paint);
    }

    /**
     * Draws the dragged card after the children, so the preview floats above every slot and
     * button.
     */
    @Override public void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (dragging && dragIndex >= 0) {
            drawCentered(canvas, cardDrawables[dragIndex], paintedX, paintedY, dp(62));
        }
    }

    @Override public void onMeasure(int widthSpec, int heightSpec) {
        int width = MeasureSpec.getSize(widthSpec);
        // A width of 600dp or more puts all cards in a single row. Narrower boards use two
        // columns.
        columns = width >= dp(600) ? cardSlots.length : 2;
        promptHeight = measureLabel(promptView, width, dp(48));
        // Rounds up. For example, 5 cards in 2 columns give 3 rows.
        int cardRows = (cardSlots.length + columns - 1) / columns;
        measureExactly(visitorButton, width, dp(68));
        // Uses integer division for the measured width, while onLayout spreads the remainder. A
        // slot can therefore be laid out up to a pixel wider than it was measured.
        for (HabitatSlot slot : initialSlots) measureExactly(slot, width / initialSlots.length, dp(76));
        for (HabitatSlot slot : cardSlots) measureExactly(slot, width / columns, dp(76));
        View[] actions = {hearButton, runButton, removeButton};
        // The hear, run and remove buttons split the width into thirds and share the
        // font-dependent height.
        for (View action : actions) measureExactly(action, width / 3, actionHeight());
        footerHeight = measureLabel(footerView, width, dp(44));
        // Visitor row (68dp) and slot row (76dp) are folded into one scaled sum with the card rows.
        int height = promptHeight + footerHeight + dp(cardRows * 76 + 144) + actionHeight();
        setMeasuredDimension(width, height);
    }

    /**
     * Stacks the rows top to bottom in the same order and with the same heights that onMeasure
     * summed, so the two methods must change together.
     */
    @Override public void onLayout(boolean changed, int l, int t, int r, int b) {
        int top = 0;
        int width = r - l;
        promptView.layout(0, top, width, top + promptHeight);
        top += promptHeight;
        visitorButton.layout(0, top, width, top + dp(68));
        top += dp(68);
        for (int i = 0; i < initialSlots.length; i++) {
            // Computing both edges from width*i/n lets the slots tile the full width with no
            // leftover pixels. For example, 400px across 3 slots gives 0-133, 133-266 and 266-400.
            int left = width * i / initialSlots.length;
            int right = width * (i + 1) / initialSlots.length;
            initialSlots[i].layout(left, top, right, top + dp(76));
        }
        top += dp(76);
        for (int i = 0; i < cardSlots.length; i++) {
            int row = i / columns;
            int rowCount = Math.min(columns, cardSlots.length - row * columns);
            int cellWidth = width / columns;
            // Centers a partly filled last row. With a width of 400px, 2 columns and 3 cards, the
            // last card is 200px wide and starts at an offset of 100.
            int offset = (width - cellWidth * rowCount) / 2;
            int column = i % columns;
            int left = offset + column * cellWidth;
            cardSlots[i].layout(left, top + row * dp(76), left + cellWidth, top + (row + 1) * dp(76));
        }
        top += ((cardSlots.length + columns - 1) / columns) * dp(76);
        View[] actions = {hearButton, runButton, removeButton};
        for (int i = 0; i < actions.length; i++) {
            actions[i].layout(width * i / 3, top, width * (i + 1) / 3, top + actionHeight());
        }
        // The footer sits directly below the action row, which keeps the total height equal to the
        // sum in onMeasure.
        footerView.layout(0, top + actionHeight(), width, top + actionHeight() + footerHeight);
    }

    /**
     * Handles every touch itself and never passes events down to the children. It sets the pressed
     * state, detects drags, and calls performClick on taps.
     */
    @Override public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        float x = event.getX(), y = event.getY();
        // A second pointer, a cancel or lost focus ends the gesture. The event is still consumed,
        // so the parent does not act on a half gesture.
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_POINTER_DOWN ||
                event.getPointerCount() != 1 || !windowFocused) {
            resetTouch();
            return true;
        }
        if (action == MotionEvent.ACTION_DOWN) {
            resetTouch();
            // Only enabled, clickable children can be pressed. If several contain the point, the
            // last one in child order wins.
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child.isClickable() && hitTest(child, x, y)) pressedView = child;
            }
            // Returning false when nothing was hit lets the parent handle this gesture.
            if (pressedView == null) return false;
            pressedView.setPressed(true);
            paintedX = x;
            downX = x;
            paintedY = y;
            downY = y;
            downStateKey = stateKey();
            for (int i = 0; i < cardSlots.length; i++) {
                if (pressedView == cardSlots[i]) dragIndex = i;
            }
            return true;
        }
        if (pressedView != null) {
            // If the controller state or selection changed since the press began, the gesture is
            // dropped, so a tap or drop never applies to a state the user did not see.
            if (!stateKey().equals(downStateKey)) {
                resetTouch();
                return true;
            }
            // The run and visitor buttons stay pressable while canInteract is false, because they
            // are how a running check or playback is stopped.
            if (!canInteract() && pressedView != runButton && pressedView != visitorButton) {
                resetTouch();
                return true;
            }
        }
        if (action == MotionEvent.ACTION_MOVE) {
            double distance = Math.hypot(x - downX, y - downY);
            // Once movement passes the slop, a card press becomes a drag and the parent is asked
            // not to intercept it, for example to scroll. Any other press is cancelled, because
            // the move is no longer a tap.
            if (distance > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                if (dragIndex >= 0) {
                    dragging = true;
                    if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                } else resetTouch();
            }
            paintedX = x;
            paintedY = y;
            // With the flag set, only the slot under the finger stays activated, and its outline
            // marks the drop target.
            if (dragging && config.optBoolean("visualHabitat414")) for (HabitatSlot slot : initialSlots) {
                slot.setActivated(hitTest(slot, x, y));
                slot.invalidate();
            }
            invalidate();
            return true;
        }
        if (action == MotionEvent.ACTION_UP) {
            // Copies the gesture fields first, because resetTouch clears them.
            View released = pressedView;
            int card = dragIndex;
            boolean wasDragging = dragging;
            // A tap counts only if the finger ends inside the pressed view and within the slop of
            // where it went down.
            boolean tapped = released != null && hitTest(released, x, y) &&
                    Math.hypot(x - downX, y - downY) <= ViewConfiguration.get(getContext()).getScaledTouchSlop();
            resetTouch();
            // A drop goes to the first slot under the finger. A drag released outside every slot
            // changes nothing.
            if (wasDragging && canInteract()) {
                for (int i = 0; i < initialSlots.length; i++) if (hitTest(initialSlots[i], x, y)) {
                clearPrompts();
                controller.moveCard(card, i);
                refreshViews();
                return true;
                }
            } else if (tapped) {
                released.performClick();
                return true;
            }
            return true;
        }
        // For other actions this is true only while a press is being tracked.
        return pressedView != null;
    }

    public void clearPrompts() {
        message = "";
        messageKey = "";
    }

    // Clears the current gesture and any drop-target highlight.
    public void resetTouch() {
        if (config.optBoolean("visualHabitat414")) {
            for (HabitatSlot slot : initialSlots) {
                slot.setActivated(false);
                slot.invalidate();
            }
        }
        if (pressedView != null) pressedView.setPressed(false);
        pressedView = null;
        downStateKey = null;
        dragging = false;
        dragIndex = -1;
        if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
        invalidate();
    }

    /**
     * Clears the pressed state and the parent's intercept lock if the view is removed in the
     * middle of a gesture.
     */
    @Override public void onDetachedFromWindow() {
        resetTouch();
        super.onDetachedFromWindow();
    }

    /**
     * Compares board coordinates with the child's bounds, which include the left and top edges but
     * not the right and bottom. Disabled views never count as hit.
     */
    public boolean hitTest(View view, float x, float y) {
        return view != null && view.isEnabled() && x >= view.getLeft() && x < view.getRight() && y >= view.getTop() && y < view.getBottom();
    }

    public View pressedView;

    /**
     * Must run after every controller change, because children draw from live controller state but
     * only redraw when invalidated.
     */
    public void refreshViews() {
        JSONArray values = controller.state().optJSONArray("values");
        for (int i = 0; i < initialSlots.length; i++) {
            initialSlots[i].setEnabled(canInteract());
            // Highlights the slot that the progress has reached. With 4 slots, progress 0.6 gives
            // (int) 2.4 = 2, the third slot. Progress 1.0 gives 4, which is clamped to the last
            // slot, and negative progress highlights none.
            boolean running = controller.isRunning() && controller.getProgress() >= 0 &&
                    i == Math.min(initialSlots.length - 1, (int) (controller.getProgress() * initialSlots.length));
            initialSlots[i].setSelected(running);
            initialSlots[i].setContentDescription("条件" + (i + 1) + "，" + cardName(values.optInt(i)) + "，点击放入选中的图片");
            initialSlots[i].invalidate();
        }
        for (int i = 0; i < cardSlots.length; i++) {
            cardSlots[i].setEnabled(canInteract());
            cardSlots[i].setSelected(i == controller.getSelectedIndex());
            cardSlots[i].setContentDescription(cardName(i) + "，点击查看，拖到空位也可以");
            cardSlots[i].invalidate();
        }
        visitorButton.setEnabled(windowFocused && (controller.canListen() || controller.isRunning()));
        visitorButton.setContentDescription(config.optString("visitorName") + "，听资料：" + config.optString("sourceCaption"));
        visitorButton.invalidate();
        hearButton.setEnabled(canInteract());
        hearButton.setContentDescription("听听" + cardName(controller.getSelectedIndex()));
        runButton.setEnabled(windowFocused && (controller.canListen() || controller.isRunning()));
        runButton.setContentDescription(controller.isRunning() ? "停止" : "检查自己选择的条件");
        boolean canRemove = false;
        // Remove is enabled only when some slot holds the selected card, the same search the
        // remove listener performs.
        for (int i = 0; i < values.length(); i++) if (values.optInt(i) == controller.getSelectedIndex()) canRemove = true;
        removeButton.setEnabled(canInteract() && canRemove);
        removeButton.setContentDescription("移出选中的" + cardName(controller.getSelectedIndex()));
        hearButton.invalidate();
        runButton.invalidate();
        removeButton.invalidate();
        // While a run is active, the footer hint is the running prompt. Otherwise it depends on
        // whether the state's "heard" flag is set yet.
        String nextState = controller.isRunning() ? "对照这一页的资料" :
                (!controller.state().optBoolean("heard") ? "点小动物，听听它需要什么" :
                "先点图片，再点空位；也可以拖过去");
        String next = message.isEmpty() ? nextState : message;
        // Setting the text only when it changes avoids re-announcing the live region and re-laying
        // out the label.
        if (!TextUtils.equals(footerView.getText(), next)) footerView.setText(next);
        // When a message is shown, screen readers get the raw messageKey rather than the shortened
        // display text.
        footerView.setContentDescription(message.isEmpty() ? nextState : messageKey);
        invalidate();
    }

    public boolean canInteract() {
        return windowFocused && controller.canListen();
    }

    /**
     * Keeps the original text in messageKey. If the text equals one of the listed string
     * resources, it shows a shorter phrase, and any other text is shown as it is.
     */
    public void setMessage(String text) {
        messageKey = text;
        text = text.equals(getContext().getString(R.string.zz_workshop_complete)) ? "这一页配好啦！" :
                text.equals(getContext().getString(R.string.zz_workshop_round_ok)) ? "配好了，看看下一页" :
                text.equals(getContext().getString(R.string.zz_sort_unsaved)) ? "没保存好，再试一次" :
                text.equals(getContext().getString(R.string.zz_bi_need_reference)) ? "先点小动物，听听这一页" :
                text.equals(getContext().getString(R.string.zz_bi_need_cards)) ? "点图片，看看它表示什么" :
                text.equals(getContext().getString(R.string.zz_bi_fill)) ? "每个空位都放一张图片" :
                text.equals(getContext().getString(R.string.zz_bi_run_first)) ? "点检查，对照这一页的资料" :
                text.equals(getContext().getString(R.string.zz_bi_habitat_retry)) ? "再听资料，看看缺了什么" :
                text.equals(getContext().getString(R.string.zz_bi_run_done)) ? "检查后，点选好了" :
                text.equals(getContext().getString(R.string.zz_bi_heard)) ? "听完啦，选图放进空位" : text;
        message = text;
        refreshViews();
    }

    /**
     * Joins the selected index and the full serialized state, so any change to either produces a
     * different key.
     */
    public String stateKey() {
        return controller.getSelectedIndex() + ":" + controller.state().toString();
    }

    public int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    // Action buttons grow with large font scales.
    public int actionHeight() {
        // Above a font scale of 1.3 the height is 32dp plus 16dp per unit of scale. At 1.5 that
        // gives 56dp, while scales of 1.3 or below use 48dp.
        return dp(getResources().getConfiguration().fontScale > 1.3F ? 32 + getResources().getConfiguration().fontScale * 16 : 48);
    }

    /**
     * Measures the label at its natural height for the given width, then measures it again exactly
     * at that height or the minimum, whichever is larger.
     */
    public final int measureLabel(TextView label, int width, int minimum) {
        label.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int measured = Math.max(minimum, label.getMeasuredHeight());
        measureExactly(label, width, measured);
        return measured;
    }

    /**
     * Clamps the width to at least 1px, so a zero share of a very narrow board still produces a
     * valid spec.
     */
    public void measureExactly(View view, int width, int height) {
        view.measure(MeasureSpec.makeMeasureSpec(Math.max(1, width), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    public TextView createLabel(Context context, int sizeSp) {
        TextView label = new TextView(context);
        label.setTypeface(ResourcesCompat.getFont(context, R.font.zz_misans_medium));
        // This setTextSize overload treats the value as sp, so the label follows the user's font
        // scale.
        label.setTextSize(sizeSp);
        label.setTextColor(context.getColor(R.color.zz_game_ink));
        label.setGravity(Gravity.CENTER);
        label.setMaxLines(Integer.MAX_VALUE);
        label.setIncludeFontPadding(false);
        label.setBackgroundColor(0);
        return label;
    }

    /**
     * Sets square bounds of the given size centered on (x, y) before drawing. The drawable's
     * bounds are changed on every call.
     */
    public void drawCentered(Canvas canvas, Drawable drawable, float x, float y, float size) {
        float half = size / 2;
        drawable.setBounds(Math.round(x - half), Math.round(y - half),
                Math.round(x + half), Math.round(y + half));
        drawable.draw(canvas);
    }

    public String cardLabel(int card) {
        // Maps known card keys to a short on-card label. Unknown keys fall back to "待查".
        String key = config.optJSONArray("cards").optJSONObject(card).optString("key");
        if (key.equals("h108-food")) return "食物";
        if (key.equals("h108-box")) return "空盒";
        if (key.equals("h108-water")) return "水体";
        if (key.equals("h108-drink")) return "饮水";
        if (key.equals("h108-perch")) return "栖息处";
        if (key.equals("h108-ball")) return "玩具球";
        if (key.equals("h108-care")) return "照护";
        return "待查";
    }

    public String cardName(int card) {
        // A negative index, meaning an empty slot or no selection, gets the placeholder name
        // instead of a config lookup.
        if (card < 0) return "还没放图片";
        return config.optJSONArray("cards").optJSONObject(card).optString("name");
    }

    @Override public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        windowFocused = focused;
        resetTouch();
        // Losing focus also stops any running check or playback, so nothing keeps running while
        // input is blocked. The refresh then disables the interactive controls.
        if (!focused && controller.isRunning()) controller.stop();
        refreshViews();
    }
}
