/*
 * Renders and drives one workshop puzzle as a custom ViewGroup in one of two modes, chosen by the
 * spec's kind. Pattern mode shows a grid of flower pots and a palette row. Turntable mode shows a
 * rotatable piece over dashed target cells, with two turn buttons. Every input, whether a child
 * click or a touch the panel intercepts, is checked against canInteract and then sent to the
 * PanelHost as placeSlot or rotate; the panel redraws from host.state() and keeps no puzzle values
 * of its own. refresh must be called after the host's state changes: it compares the serialized
 * values with the last seen copy and, on a change, drops any gesture and rotation animation in
 * progress.
 */
package com.bravavia.zanzan.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.bravavia.zanzan.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Also acts as a coach-hint target: getView and getOffset tell the hint where the turntable and
 * its first piece cell are, and accepts receives the width bound that onMeasure uses.
 */
public final class WorkshopPanel extends ViewGroup implements IndexCheck, ViewCoachHint.HintTarget {
    private final JSONObject spec;
    private final PanelHost host;
    private final boolean isPattern;
    private final FlowerIcons renderer;
    /**
     * One Paint shared by the panel and all its inner views; each draw sets the style and color it
     * needs, and the turntable clears its dash effect afterwards.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Pot views in pattern mode, one per entry of the spec's initial array; empty in turntable
     * mode.
     */
    private final SlotView[] slots;
    /**
     * Palette views, one per palette entry; a choice's index is its palette position, not its
     * color value.
     */
    private final SlotView[] choices;
    private final TurntableView turntable;
    private final ImageButton leftButton;
    private final ImageButton rightButton;

    /**
     * Width bound from accepts; Integer.MAX_VALUE means no bound, which keeps the two-column grid
     * and lets the turntable grow to its 340dp cap.
     */
    private int maxWidth = Integer.MAX_VALUE;
    /**
     * Set in onMeasure and read in onLayout, so both passes use the same grid.
     */
    private int columns = 2;
    private float slotHeight;
    private float slotsTop;
    private float slotsHeight;
    private float choiceRowTop;
    private float choicesTop;
    private float choiceSize;
    private float turntableSize;
    private final TapGestureTracker gestures;
    /**
     * Palette value currently picked, or -1 when none is picked; slot taps do nothing while it is
     * -1.
     */
    private int selectedColor = -1;
    /**
     * Hit code from hitTestIndex for the current gesture's down point, or -1.
     */
    private int pressedIndex = -1;
    private boolean dragging;
    /**
     * True once a gesture missed every target or was cancelled; the rest of that gesture is
     * ignored until the next down.
     */
    private boolean touchRejected;
    private float downX;
    private float downY;
    private float touchX;
    private float touchY;
    /**
     * savedState snapshots lastState at each down, and lastState is the serialized host values
     * seen by the last refresh; a mismatch means the puzzle changed under the gesture.
     */
    private String savedState = "";
    private String lastState = "";
    private boolean animating;
    /**
     * Bumped for every started or stopped rotation animation; callbacks carry the serial they were
     * scheduled with and do nothing once it is stale.
     */
    private int animSerial;
    /**
     * Extra degrees added to the drawn piece angle while animating, easing from -90*delta to 0.
     */
    private float rotation;
    private GameExperienceView.Scheduler animator = new GameExperienceView.AnimatorScheduler();

    /**
     * state() must return an object with a values array: per-pot palette values (negative when
     * empty) in pattern mode, and the quarter-turn count at index 0 in turntable mode. rotate's
     * result decides whether an animation runs; placeSlot's result is not used here.
     */
    public interface PanelHost {
        JSONObject state();
        boolean placeSlot(int color, int slot);
        boolean rotate(int delta);
        boolean isReady();
    }

    public WorkshopPanel(Context context, JSONObject spec, PanelHost host) {
        super(context);
        this.spec = spec;
        this.host = host;
        // Any other kind, including a missing one, builds turntable mode.
        isPattern = "pattern".equals(spec.optString("kind"));
        renderer = new FlowerIcons(context);
        setTag("workshop232-panel");
        setWillNotDraw(false);
        gestures = new TapGestureTracker(this);
        if (isPattern) {
            turntable = null;
            rightButton = null;
            leftButton = null;
            // Both arrays must be present in pattern mode; their lengths fix how many pots and
            // choices exist.
            JSONArray initial = spec.optJSONArray("initial");
            JSONArray palette = spec.optJSONArray("palette");
            slots = new SlotView[initial.length()];
            choices = new SlotView[palette.length()];
            for (int i = 0; i < slots.length; i++) {
                slots[i] = new SlotView(context, i, false);
                slots[i].setTag("workshop-slot:" + i);
                int slot = i;
                // Click path for non-touch activation such as accessibility or keyboard; touches
                // on free pots are intercepted and handled in onTouchEvent instead.
                slots[i].setOnClickListener(view -> {
                    if (!canInteract() || isFixed(slot)) return;
                    if (selectedColor >= 0) this.host.placeSlot(selectedColor, slot);
                });
                addView(slots[i]);
            }
            for (int i = 0; i < choices.length; i++) {
                choices[i] = new SlotView(context, i, true);
                choices[i].setTag("workshop-choice:" + palette.optInt(i));
                int value = i;
                // Picking only records the color; refresh then re-marks which choice shows as
                // selected.
                choices[i].setOnClickListener(view -> {
                    if (!canInteract()) return;
                    selectedColor = palette.optInt(value);
                    refresh();
                });
                addView(choices[i]);
            }
        } else {
            // With no pots or choices, the loops and hit testing go straight to the turntable
            // controls.
            slots = choices = new SlotView[0];
            turntable = new TurntableView(context);
            turntable.setTag("workshop-turntable");
            // A click on the turntable turns it a quarter clockwise, the same as the right button.
            turntable.setOnClickListener(view -> rotate(1));
            turntable.setFocusable(true);
            turntable.setContentDescription("点积木向右转九十度，对准虚线影子");
            addView(turntable);
            leftButton = createButton(context, "workshop-left", "向左转九十度", ForestActionIcon.ForestAction.UNDO, () -> rotate(-1));
            rightButton = createButton(context, "workshop-right", "向右转九十度", ForestActionIcon.ForestAction.UNDO, () -> rotate(1));
            // Both buttons share one icon; mirroring the right one horizontally makes it point the
            // other way.
            rightButton.setScaleX(-1f);
        }
        // The first refresh records the initial state and sets the enabled flags.
        refresh();
    }

    /**
     * Values are compared as JSON text, so an edit to any entry counts as a change and aborts an
     * active gesture and rotation. With no change, it only re-syncs the enabled and selected flags
     * and redraws.
     */
    public void refresh() {
        String next = host.state().optJSONArray("values").toString();
        if (!next.equals(lastState)) {
            cancelTouch();
            stopAnimation();
            lastState = next;
        }
        updateEnabledState();
        invalidate();
    }

    /**
     * Pots are enabled only when interaction is allowed and they are not fixed; a choice is marked
     * selected when its palette value equals selectedColor. Rerun at animation start and end
     * because animating blocks interaction.
     */
    private void updateEnabledState() {
        for (SlotView slot : slots) {
            slot.setEnabled(canInteract() && !isFixed(slot.index));
            slot.invalidate();
        }
        for (SlotView choice : choices) {
            choice.setEnabled(canInteract());
            choice.setSelected(selectedColor == spec.optJSONArray("palette").optInt(choice.index));
            choice.invalidate();
        }
        if (turntable != null) {
            turntable.setEnabled(canInteract());
            leftButton.setEnabled(canInteract());
            rightButton.setEnabled(canInteract());
            turntable.invalidate();
        }
    }

    private void setAllPressed(boolean pressed) {
        for (int i = 0; i < getChildCount(); i++) getChildAt(i).setPressed(pressed);
    }

    /**
     * Shared by the buttons, turntable clicks and touch release. The host applies the turn first,
     * and only if it accepts does the animation start. It begins at a -90*delta offset so the
     * piece is drawn at its old angle: for delta 1 with values[0] now 1, the drawn angle goes from
     * 90-90 = 0 to 90.
     */
    private void rotate(int delta) {
        if (!canInteract()) return;
        cancelTouch();
        if (!host.rotate(delta)) return;

        // Setting animating makes canInteract false, so updateEnabledState disables every control
        // for the 260 ms run.
        animating = true;
        rotation = -90f * delta;
        int serial = ++animSerial;
        updateEnabledState();
        animator.schedule(
                260,
                progress -> applyRotationFrame(this, serial, delta, progress),
                () -> finishRotationAnimation(serial));
    }

    /**
     * Progress p runs from 0 to 1 and the offset shrinks linearly: with delta -1 and p 0.25 the
     * offset is 90*0.75 = 67.5 degrees. Frames from an older serial, or while the host is not
     * ready, leave the drawing unchanged.
     */
    static void applyRotationFrame(WorkshopPanel panel, int serial, int delta, Float p) {
        if (serial != panel.animSerial || !panel.host.isReady()) return;
        panel.rotation = -90f * delta * (1f - p);
        panel.turntable.invalidate();
    }

    /**
     * Clears the offset and re-enables the controls, unless a newer animation or a stop has
     * already bumped the serial.
     */
    private void finishRotationAnimation(int serial) {
        if (serial != animSerial) return;
        animating = false;
        rotation = 0f;
        updateEnabledState();
        turntable.invalidate();
    }

    /**
     * Non-positive widths mean no bound. If the bound is unchanged, it returns false and skips
     * layout; otherwise it stores the bound and forces layout up the tree so onMeasure runs again.
     */
    @Override public boolean accepts(int width) {
        int resolved = width > 0 ? width : Integer.MAX_VALUE;
        if (resolved == maxWidth) return false;
        maxWidth = resolved;
        LayoutRequester.forceLayoutUpTree(this);
        return true;
    }
    @Override public boolean isActive() { return true; }
    @Override public boolean isAnimated() { return TouchUtils.isLongPress(this); }
    /**
     * The hint points at the turntable only in turntable mode and only while it can be used.
     */
    @Override public View getView() { return isPattern || !canInteract() ? null : turntable; }
    @Override public PointF getLeadPoint() { return null; }
    @Override public PointF getPointAt(float p) { return TouchUtils.getPoint(this, p); }
    @Override public PointF getTrailPoint(float p) { return TouchUtils.getOffset(this, p); }
    @Override public void perform() { TouchUtils.clearGesture(this); }
    /**
     * Center of the first cell of the first piece after the host's quarter turns, in the
     * turntable's own pixels; null in pattern mode or before layout. Each turn maps (column,row)
     * to (size-1-row, column), a clockwise quarter: on a 3x3 board (0,0) becomes (2,0). floorMod
     * folds negative turn counts into 0..3.
     */
    @Override public PointF getOffset() {
        if (turntable == null || turntable.getWidth() == 0) return null;
        int size = spec.optInt("size");
        JSONArray cell = spec.optJSONArray("pieces").optJSONArray(0).optJSONArray(0);
        int column = cell.optInt(0);
        int row = cell.optInt(1);
        int turns = host.state().optJSONArray("values").optInt(0);
        for (int i = 0; i < Math.floorMod(turns, 4); i++) {
            int nextColumn = size - 1 - row;
            row = column;
            column = nextColumn;
        }
        // Same geometry as TurntableView.onDraw: a square 30dp smaller than the view, centered.
        float boardSize = Math.min(turntable.getWidth(), turntable.getHeight()) - dp(30);
        float scale = boardSize / size;
        float left = (turntable.getWidth() - boardSize) / 2f;
        float top = (turntable.getHeight() - boardSize) / 2f;
        return new PointF(left + (column + 0.5f) * scale, top + (row + 0.5f) * scale);
    }

    /**
     * Stopping the animation here bumps the serial, so callbacks that still fire after detach have
     * no effect.
     */
    @Override protected void onDetachedFromWindow() {
        resetTouch();
        super.onDetachedFromWindow();
    }
    @Override public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // Without this reset, a drag or pressed look could stay behind if the gesture's up never
        // arrives.
        if (!hasWindowFocus) resetTouch();
    }

    @Override protected void dispatchDraw(Canvas canvas) {
        // Drawn after the children so the dragged flower sits above pots and choices, at the
        // finger position.
        super.dispatchDraw(canvas);
        if (isPattern && dragging && selectedColor >= 0) {
            renderer.drawFlower(canvas, selectedColor, touchX, touchY, dp(70));
        }
    }

    /**
     * Panel background; in pattern mode, the example row is centered in the band above
     * choiceRowTop with a divider below it. Flower size is capped at 56dp and shrinks to fit n
     * flowers plus two spare widths: at density 1, a 360px panel with 4 examples gives 360/6 = 60,
     * capped to 56.
     */
    @Override protected void onDraw(Canvas canvas) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFFFBF1D7);
        canvas.drawRoundRect(0, 0, getWidth(), getHeight(), dp(16), dp(16), paint);
        if (isPattern) {
            JSONArray example = spec.optJSONArray("example");
            float size = Math.min(dp(56), getWidth() / (example.length() + 2f));
            for (int i = 0; i < example.length(); i++) {
                renderer.drawFlower(canvas, example.optInt(i), getWidth() / 2f + (i - (example.length() - 1) / 2f) * size, choiceRowTop / 2f, size * 0.95f);
            }
            paint.setColor(0xFFBDA578);
            paint.setStrokeWidth(dp(2));
            canvas.drawLine(getWidth() * 0.25f, choiceRowTop - dp(4), getWidth() * 0.75f, choiceRowTop - dp(4), paint);
        }
    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        if (isPattern) {
            int rows = (slots.length + 1) / 2;
            // Compact mode depends on maxWidth, not the measured width: with 4 pots, rows is 2 and
            // compact starts below 106*2+180 = 392dp. It uses three columns, shorter pots and a
            // smaller header band.
            boolean compact = maxWidth < dp(106 * rows + 180);
            columns = compact ? 3 : 2;
            int visualRows = (slots.length + columns - 1) / columns;
            choiceRowTop = dp(compact ? 40 : 78);
            slotsTop = choiceRowTop + dp(8);
            slotHeight = dp(compact ? 52 : 106);
            slotsHeight = visualRows * slotHeight;
            // Each choice gets an equal share of the width minus an 8dp gap, clamped to at least
            // 48dp and at most 78dp (48dp in compact).
            choiceSize = Math.max(dp(48), Math.min(dp(compact ? 48 : 78), (width - dp(16)) / Math.max(1, choices.length) - dp(8)));
            choicesTop = slotsTop + slotsHeight + dp(10);
            // Height stacks the header band, the pots, a 10dp gap, the choices and 6dp of padding.
            // At density 1, non-compact, with 4 pots and 78px choices: 86 + 212 + 10 + 78 + 6 =
            // 392.
            int height = Math.round(choicesTop + choiceSize + dp(6));
            setMeasuredDimension(width, height);
            // Pot width uses the same margin formula as onLayout, so measured and laid-out sizes
            // match.
            for (SlotView slot : slots) slot.measure(MeasureSpec.makeMeasureSpec((width - dp(12) * (columns + 1)) / columns, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int) slotHeight, MeasureSpec.EXACTLY));
            for (SlotView choice : choices) choice.measure(MeasureSpec.makeMeasureSpec((int) choiceSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int) choiceSize, MeasureSpec.EXACTLY));
            return;
        }
        // Turntable side fits the width minus 16dp and never exceeds 340dp; under a width bound it
        // is maxWidth minus 88dp, floored at 144dp. At density 1 with width 400 and no bound:
        // min(384, 340) = 340.
        turntableSize = Math.min(Math.min(width - dp(16), dp(340)), Math.max(dp(144), maxWidth - dp(88)));
        // The 88dp below the turntable holds the 68dp buttons, with 10dp above and 10dp below
        // them.
        setMeasuredDimension(width, Math.round(turntableSize + dp(88)));
        turntable.measure(MeasureSpec.makeMeasureSpec((int) turntableSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int) turntableSize, MeasureSpec.EXACTLY));
        View[] buttons = {leftButton, rightButton};
        for (View button : buttons) button.measure(MeasureSpec.makeMeasureSpec(dp(68), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(dp(68), MeasureSpec.EXACTLY));
    }

    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        if (isPattern) {
            int margin = dp(12);
            int slotWidth = (width - margin * (columns + 1)) / columns;
            for (int i = 0; i < slots.length; i++) {
                // Pots fill row by row with 12dp margins around and between them.
                int x = margin + (i % columns) * (slotWidth + margin);
                int y = Math.round(slotsTop + (i / columns) * slotHeight);
                slots[i].layout(x, y, x + slotWidth, y + (int) slotHeight);
            }
            int gap = dp(8);
            int itemWidth = (int) choiceSize + gap;
            // The row spans n items minus the trailing gap: three 48px choices with 8px gaps span
            // 160, so rowLeft is (width-160)/2.
            int rowLeft = (width - (choices.length * itemWidth - gap)) / 2;
            for (int i = 0; i < choices.length; i++) {
                int x = rowLeft + i * itemWidth;
                choices[i].layout(x, (int) choicesTop, x + (int) choiceSize, (int) (choicesTop + choiceSize));
            }
            return;
        }
        // The turntable is centered at the top; the buttons sit 20dp to either side of the center
        // line below it.
        int turntableLeft = Math.round((width - turntableSize) / 2f);
        turntable.layout(turntableLeft, 0, turntableLeft + (int) turntableSize, (int) turntableSize);
        int buttonTop = (int) turntableSize + dp(10);
        int buttonBottom = (int) turntableSize + dp(78);
        int center = width / 2;
        leftButton.layout(center - dp(88), buttonTop, center - dp(20), buttonBottom);
        rightButton.layout(center + dp(20), buttonTop, center + dp(88), buttonBottom);
    }

    @Override public boolean onInterceptTouchEvent(MotionEvent event) {
        // Takes the whole gesture at its down when the down lands on a hit target, so those
        // targets are driven by onTouchEvent rather than their own click listeners; fixed pots and
        // misses stay with the children.
        return canInteract() && event.getActionMasked() == MotionEvent.ACTION_DOWN && hitTestIndex(event.getX(), event.getY()) != -1;
    }

    /**
     * Handles single-pointer gestures only: a second pointer or a cancel drops the gesture.
     */
    @Override public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (!canInteract()) {
            cancelTouch();
            return false;
        }
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_POINTER_DOWN) {
            cancelTouch();
            return true;
        }
        if (event.getPointerCount() != 1) {
            cancelTouch();
            return true;
        }
        if (action == MotionEvent.ACTION_DOWN) {
            pressedIndex = hitTestIndex(event.getX(), event.getY());
            touchRejected = pressedIndex == -1;
            dragging = false;
            downX = touchX = event.getX();
            downY = touchY = event.getY();
            savedState = lastState;
            // A pressed choice is selected at once, so a drag from it carries its color.
            if (pressedIndex >= 100) {
                selectedColor = spec.optJSONArray("palette").optInt(pressedIndex - 100);
                updateEnabledState();
            }
            return !touchRejected;
        }
        // Refuses events after a rejected or cancelled down, or after the state changed since the
        // down.
        if (touchRejected || pressedIndex == -1 || !savedState.equals(lastState)) {
            cancelTouch();
            return false;
        }
        // Distance is measured from the down point, not from the last move.
        float distance = (float) Math.hypot(event.getX() - downX, event.getY() - downY);
        int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        if (action == MotionEvent.ACTION_MOVE) {
            // Only a choice can become a drag, and the parent is then told not to steal the
            // gesture. Moving any other target beyond the slop cancels it, so a moved finger does
            // not trigger a pot or a turn.
            if (pressedIndex >= 100 && distance > slop) {
                dragging = true;
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
            } else if (distance > slop) {
                cancelTouch();
                return true;
            }
            touchX = event.getX();
            touchY = event.getY();
            invalidate();
            return true;
        }
        // A drag from a choice places its color on the free pot where it ends. A tap must end on
        // the target it began on. In turntable mode the left button turns -1 and the right button
        // or turntable +1. A release over nothing skips performClick.
        if (action == MotionEvent.ACTION_UP) {
            int upIndex = hitTestIndex(event.getX(), event.getY());
            // The values needed are copied before cancelTouch clears them, so the gesture state is
            // already reset when the host is called.
            int down = pressedIndex;
            boolean wasDragging = dragging;
            cancelTouch();
            if (upIndex == -1) return true;
            if (isPattern) {
                if (wasDragging && upIndex >= 0 && upIndex < 100) {
                    host.placeSlot(selectedColor, upIndex);
                } else if (!wasDragging && upIndex == down) {
                    if (upIndex >= 100) {
                        selectedColor = spec.optJSONArray("palette").optInt(upIndex - 100);
                        refresh();
                    } else if (selectedColor >= 0) {
                        host.placeSlot(selectedColor, upIndex);
                    }
                }
            } else if (upIndex == down) {
                rotate(upIndex == -2 ? -1 : 1);
            }
            performClick();
            return true;
        }
        return true;
    }

    /**
     * Lets View send its click accessibility event after a resolved touch, and always reports it
     * handled.
     */
    @Override public boolean performClick() {
        super.performClick();
        return true;
    }

    /**
     * Builds a focusable icon button that runs action on click and adds it as a child; onMeasure
     * and onLayout size and place it.
     */
    private ImageButton createButton(
            Context context,
            String tag,
            String description,
            ForestActionIcon.ForestAction icon,
            Runnable action) {
        ImageButton button = new ImageButton(context);
        button.setTag(tag);
        button.setContentDescription(description);
        ActionButtonStyler.applyIcon(button, icon);
        button.setPadding(dp(4), dp(4), dp(4), dp(4));
        button.setFocusable(true);
        button.setOnClickListener(view -> action.run());
        addView(button);
        return button;
    }

    /**
     * Full reset used on detach and focus loss: drops the gesture, stops any rotation and
     * re-enables the controls.
     */
    void resetTouch() {
        cancelTouch();
        stopAnimation();
        updateEnabledState();
    }

    /**
     * touchRejected stays true until the next down, and the parent is allowed to intercept again.
     */
    private void cancelTouch() {
        gestures.cancelTap();
        pressedIndex = -1;
        dragging = false;
        touchRejected = true;
        setAllPressed(false);
        if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
        invalidate();
    }

    private void stopAnimation() {
        // The serial is bumped first so that any frame or end callback still queued does nothing.
        animSerial++;
        animator.stop();
        animating = false;
        rotation = 0f;
    }

    /**
     * Input is accepted only while the host is ready and no rotation is animating.
     */
    private boolean canInteract() { return host.isReady() && !animating; }
    private int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    private boolean isFixed(int slot) {
        // A missing fixed list means no pot is fixed.
        JSONArray fixed = spec.optJSONArray("fixed");
        for (int i = 0; fixed != null && i < fixed.length(); i++) if (fixed.optInt(i) == slot) return true;
        return false;
    }

    // Choices report 100 + index, free slots their index, left/right/turntable -2/-3/-4, a miss -1.
    private int hitTestIndex(float x, float y) {
        // Choices are tested before pots, and the buttons before the turntable. Fixed pots never
        // match, so touches on them fall through to -1.
        for (int i = 0; i < choices.length; i++) {
            if (containsPoint(choices[i], x, y)) return 100 + i;
        }
        for (int i = 0; i < slots.length; i++) {
            if (!isFixed(i) && containsPoint(slots[i], x, y)) return i;
        }
        if (turntable != null) {
            if (containsPoint(leftButton, x, y)) return -2;
            if (containsPoint(rightButton, x, y)) return -3;
            if (containsPoint(turntable, x, y)) return -4;
        }
        return -1;
    }

    private boolean containsPoint(View view, float x, float y) {
        // Child bounds are in this panel's coordinates, matching the event's x and y; the right
        // and bottom edges are excluded.
        return x >= view.getLeft() && x < view.getRight()
                && y >= view.getTop() && y < view.getBottom();
    }

    /**
     * One pot or palette choice. Choices draw from the spec's palette and pots from the host's
     * current values, so a pot shows its new flower on the next invalidate.
     */
    private final class SlotView extends View {
        private final int index;
        private final boolean isChoice;

        SlotView(Context context, int index, boolean isChoice) {
            super(context);
            this.index = index;
            this.isChoice = isChoice;
            // Fixed pots are not focusable, matching their disabled state.
            setFocusable(isChoice || !isFixed(index));
        }

        @Override protected void onDraw(Canvas canvas) {
            JSONObject sourceSpec = isChoice ? spec : host.state();
            // For a choice this is its palette color; for a pot it is the host value, negative
            // when empty.
            int value = (isChoice ? spec.optJSONArray("palette") : sourceSpec.optJSONArray("values")).optInt(index);
            float width = getWidth();
            float height = getHeight();
            boolean fixed = !isChoice && isFixed(index);
            paint.setStyle(Paint.Style.FILL);
            if (isChoice) {
                paint.setColor(isSelected() ? 0xFFDFECD0 : 0xFFF4E5BB);
                canvas.drawCircle(width / 2f, height / 2f, Math.min(width, height) * 0.47f, paint);
                renderer.drawFlower(canvas, value, width / 2f, height / 2f, Math.min(width, height) * 0.82f);
            } else {
                paint.setColor(fixed ? 0xFFF4E8C7 : 0xFFFFF9E8);
                canvas.drawRoundRect(dp(2), dp(3), width - dp(2), height - dp(3), dp(14), dp(14), paint);
                renderer.drawRibbon(canvas, width / 2f, height * 0.72f, Math.min(width * 0.70f, dp(82)), Math.min(height * 0.51f, dp(54)));
                // Empty pots show a plus sign; filled pots show a stem and the flower.
                if (value < 0) {
                    paint.setColor(0xFF8D7850);
                    paint.setStrokeWidth(dp(3));
                    canvas.drawLine(width / 2f - dp(8), height * 0.34f, width / 2f + dp(8), height * 0.34f, paint);
                    canvas.drawLine(width / 2f, height * 0.34f - dp(8), width / 2f, height * 0.34f + dp(8), paint);
                } else {
                    paint.setColor(0xFF638E4C);
                    paint.setStrokeWidth(dp(4));
                    canvas.drawLine(width / 2f, height * 0.66f, width / 2f, height * 0.35f, paint);
                    renderer.drawFlower(canvas, value, width / 2f, height * 0.34f, Math.min(height * 0.60f, dp(64)));
                }
            }
            // Rebuilt on every draw so it follows state changes; a choice's palette value must be
            // a valid index into the flower name array. Pots are labeled as fixed or by 1-based
            // position, with an extra prompt while empty.
            setContentDescription(isChoice ? getResources().getStringArray(R.array.zz_workshop_flowers)[value]
                    : ((fixed ? "已经种好的" : "第" + (index + 1) + "个") + "花盆" + (value < 0 ? "，选一朵花放这里" : "")));
        }
    }

    /**
     * Draws the board for the first piece and the first target set: grid, filled target cells, the
     * rotated piece, then dashed target outlines on top.
     */
    private final class TurntableView extends View {
        TurntableView(Context context) { super(context); }

        @Override protected void onDraw(Canvas canvas) {
            // The board is a square 30dp smaller than the view and centered, leaving 15dp on each
            // side.
            float board = Math.min(getWidth(), getHeight()) - dp(30);
            float cell = board / spec.optInt("size");
            float left = (getWidth() - board) / 2f;
            float top = (getHeight() - board) / 2f;
            int size = spec.optInt("size");

            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xFFEEE0BD);
            canvas.drawRoundRect(left - dp(5), top - dp(5), left + board + dp(5), top + board + dp(5), dp(16), dp(16), paint);
            paint.setColor(0xFFC8B88D);
            paint.setStrokeWidth(dp(1));
            // size+1 lines in each direction bound size cells.
            for (int i = 0; i <= size; i++) {
                canvas.drawLine(left + i * cell, top, left + i * cell, top + board, paint);
                canvas.drawLine(left, top + i * cell, left + board, top + i * cell, paint);
            }

            JSONArray target = spec.optJSONArray("targets").optJSONArray(0);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xFFCFDFBC);
            for (int i = 0; i < target.length(); i++) {
                JSONArray point = target.optJSONArray(i);
                float x = left + point.optInt(0) * cell;
                float y = top + point.optInt(1) * cell;
                canvas.drawRoundRect(x + cell * 0.045f, y + cell * 0.045f, x + cell * 0.955f, y + cell * 0.955f, cell * 0.10f, cell * 0.10f, paint);
            }

            int layer = canvas.save();
            // The board is centered, so rotating about the view center rotates about the board
            // center and whole quarter turns map cells onto cells. The angle is quarter turns plus
            // the animation offset: with values[0] = 2 and rotation -45 it is 135 degrees.
            canvas.rotate(host.state().optJSONArray("values").optInt(0) * 90 + rotation, getWidth() / 2f, getHeight() / 2f);
            JSONArray piece = spec.optJSONArray("pieces").optJSONArray(0);
            for (int i = 0; i < piece.length(); i++) {
                JSONArray point = piece.optJSONArray(i);
                renderer.drawBadge(canvas, left + point.optInt(0) * cell + cell * 0.045f, top + point.optInt(1) * cell + cell * 0.045f, cell * 0.91f);
            }
            canvas.restoreToCount(layer);

            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(0xFF49784B);
            paint.setStrokeWidth(dp(2));
            // Outlines are drawn after the piece, so the dashed shadow stays visible where the
            // piece covers a target.
            paint.setPathEffect(new DashPathEffect(new float[]{dp(7), dp(4)}, 0));
            for (int i = 0; i < target.length(); i++) {
                JSONArray point = target.optJSONArray(i);
                float x = left + point.optInt(0) * cell;
                float y = top + point.optInt(1) * cell;
                canvas.drawRoundRect(x + cell * 0.04f, y + cell * 0.04f, x + cell * 0.96f, y + cell * 0.96f, cell * 0.10f, cell * 0.10f, paint);
            }
            // Reset because the Paint is shared; otherwise later draws in the other views would
            // pick up the dash and stroke style.
            paint.setPathEffect(null);
            paint.setStyle(Paint.Style.FILL);
        }
    }
}
